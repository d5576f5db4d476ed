/*
 * The screen's colours as ARGB Ints, in the order Formatting's light and dark palettes give them:
 * background, text, secondary text, primary (green), warning, error, warning background, text on
 * that background, success background and accent.
 */
package app.notification

data class Palette(
    val fondo: Int,
    val texto: Int,
    val textoSuave: Int,
    val primario: Int,
    val aviso: Int,
    val error: Int,
    val fondoAviso: Int,
    val textoAviso: Int,
    val fondoExito: Int,
    val acento: Int,
)
