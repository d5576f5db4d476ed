/*
 * Plain data record for a bank, whose paquete and nombre are read by several ExtractorFunction
 * kinds.
 */
package app.notification

data class Banco(
    val paquete: String,
    val firmasCert: List<String>,
    val nombre: String,
)
