/*
 * How the user classified an installed bank app: its notices belong to the business (NEGOCIO) and
 * are read and sent, or they are the owner's own (PERSONAL) and are left alone.
 */
package app.notification

enum class AccountType {
    NEGOCIO,
    PERSONAL,
}
