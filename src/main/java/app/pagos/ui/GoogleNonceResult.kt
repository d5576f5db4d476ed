/*
 * Main-thread step of linking with Google: with the server's nonce, signs in through the sign-in
 * service (the stand-in in stubs/), reads the ID token with parseGoogleIdCredential and links on
 * the worker; an error is shown on the link form.
 */
package app.pagos.ui

import app.pagos.device.DeviceUtils
import online.sytedor.pagos.PagosActivity
import stubs.google.GoogleSignInStandIn

class GoogleNonceResult(
    private val activity: PagosActivity,
    private val nonce: GoogleNonce?,
    private val error: String?,
    private val text: String?,
) : Runnable {

    override fun run() {
        if (activity.isFinishing) return
        val idToken = try {
            if (nonce == null) null
            else DeviceUtils.parseGoogleIdCredential(GoogleSignInStandIn.signIn(nonce.clientId, nonce.nonce)).idToken
        } catch (e: Exception) {
            null
        }
        if (nonce == null || idToken == null) {
            activity.mainHandler.post(ShowOutcome(activity, ErrorOutcome(error ?: "No se pudo entrar con Google."), 0))
            return
        }
        activity.worker.execute {
            val result = DeviceUtils.connectDevice(
                activity, text ?: "", "/api/pagos/dispositivo/conectar", "No se pudo conectar con Google",
                { it.put("idToken", idToken) }, activity::keepRequest, nonce.aptitud,
            )
            activity.mainHandler.post(ShowOutcome(activity, result, 0))
        }
    }
}
