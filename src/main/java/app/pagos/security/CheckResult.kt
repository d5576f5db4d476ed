/*
 * The phone's fitness verdict from DeviceUtils.checkDeviceIntegrity: the reasons it is unfit, if
 * any, and whether it may be a payments phone (apto is true only when motivos is empty).
 */
package app.pagos.security

data class CheckResult(val motivos: List<String>, val apto: Boolean) {

    // Reasons joined with "; ", such as "emulador; depurador conectado"; empty when fit.
    fun motivosText(): String = motivos.joinToString("; ")
}
