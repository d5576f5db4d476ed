/*
 * Plain record for a company. Its id keys the unmatched-reference maps in Formatting, and
 * principal picks the name joinMessages falls back to.
 */
package app.notification

data class Empresa(
    val id: String,
    val nombre: String,
    val principal: Boolean,
    val puede: Boolean,
    val motivo: String?,
)
