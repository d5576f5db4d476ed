/*
 * A phone that a 409 reply to linking offers to replace when the account is full.
 */
package app.pagos.ui

data class OldPhone(
    val id: String,
    val nombre: String,
    val marca: String,
    val modelo: String,
    val lastSignal: Long?,
)
