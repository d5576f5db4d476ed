/*
 * A Runnable whose mode picks one of five jobs. Modes 0 and 1 make blocking calls to the Sytedor
 * API and return their results by posting another Runnable to activity.handler. Modes 2, 3 and any
 * other value touch the activity's views, so they must run on the thread that owns that handler.
 * Modes 0 and 1 both check DeviceUtils.checkDeviceIntegrity before contacting the server. Mode 1
 * keeps the last email and its tramite in the sytedor_pagos preferences, so asking again for the
 * same email resends that tramite.
 */
package app.pagos.ui

import android.os.Build
import app.sytedor.ApiClient
import app.notification.ExtractorFunction
import app.pagos.device.DeviceUtils
import app.util.AlertBuilder
import org.json.JSONObject
import online.sytedor.pagos.PagosActivity

class PagosTask2(
    val activity: PagosActivity,
    val text: String?,
    val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {

            // Pide a Sytedor el nonce y el clientId para conectar con Google.
            0 -> {
                val aptitud = DeviceUtils.checkDeviceIntegrity(activity)
                // Exactly one side of the pair is non-null. A device that fails the integrity
                // check gets an error and no request is sent.
                val (nonce: GoogleNonce?, error: String?) = if (!aptitud.apto) {
                    Pair(null, "Este celular no puede ser celular de pagos: ${aptitud.motivosText()}.")
                } else {
                    val r = ApiClient.sendRequest(activity, "POST", "/api/pagos/dispositivo/google/nonce", "{}", emptyMap())
                    // A missing, blank or non-JSON body becomes null, so the lookups below come
                    // back absent and the message falls back to the connection or status-code
                    // text.
                    val json = r.body?.let {
                        try {
                            if (!it.isBlank()) JSONObject(it) else null
                        } catch (e: Exception) {
                            null
                        }
                    }
                    // optString gives an empty string for a missing key and the text "null" for a
                    // JSON null, so both count as absent.
                    val nonceValue = json?.optString("nonce")?.takeIf { !it.isEmpty() && it != "null" }
                    val clientId = json?.optString("clientId")?.takeIf { !it.isEmpty() && it != "null" }
                    // Success needs r.ok and both values. For example, status 200 with no clientId
                    // and no error field produces the "no está disponible (200)" message.
                    if (r.isSuccessful && nonceValue != null && clientId != null) {
                        Pair(GoogleNonce(nonceValue, clientId, aptitud), null)
                    } else {
                        val msg = when {
                            // code 0: no hubo respuesta HTTP.
                            r.code == 0 -> "No hay conexión con Sytedor. Revisa tu internet."
                            else -> json?.optString("error").takeUnless { it.isNullOrEmpty() }
                                ?: "Conectar con Google no está disponible (${r.code}). Usa el código al correo."
                        }
                        Pair(null, msg)
                    }
                }
                // The result is always posted, on success or failure, and carries the original
                // text along.
                activity.mainHandler.post(GoogleNonceResult(activity, nonce, error, text))
            }

            // Valida el correo del dueño y le manda un código.
            1 -> {
                val correo = text!!.trim().lowercase()
                if (!Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$").matches(correo)) {
                    activity.mainHandler.post(ShowOutcome(activity, ErrorOutcome("Escribe bien el correo del dueño."), 0))
                    return
                }
                val aptitud = DeviceUtils.checkDeviceIntegrity(activity)
                if (!aptitud.apto) {
                    activity.mainHandler.post(
                        ShowOutcome(
                            activity,
                            ErrorOutcome("Este celular no puede ser celular de pagos: ${aptitud.motivosText()}."),
                            0
                        )
                    )
                    return
                }
                val prefs = activity.applicationContext.getSharedPreferences("sytedor_pagos", 0)
                activity.applicationContext.applicationContext.getSharedPreferences("sytedor_cofre", 0)
                // Si cambió el correo, lo pendiente del correo anterior no aplica.
                if (prefs.getString("correoCodigo", null) != correo) DeviceUtils.replaceableDevices = null
                // The stored tramite is reused only when the stored email matches. Otherwise null
                // is sent and DeviceUtils.pending has already been cleared.
                val tramite = if (prefs.getString("correoCodigo", null) == correo)
                    prefs.getString("tramiteCodigo", null) else null
                val ext = ExtractorFunction(4)
                // Each pair is rendered by ext, and the pieces are joined with commas inside
                // braces. The tramite pair is included even when its value is null.
                val cuerpo = listOf(
                    "correo" to correo,
                    "marca" to (Build.MANUFACTURER ?: ""),
                    "modelo" to (Build.MODEL ?: ""),
                    "tramite" to tramite
                ).joinToString(",", "{", "}") { ext.invoke(it) as String }
                val r = ApiClient.sendRequest(activity, "POST", "/api/pagos/dispositivo/codigo", cuerpo, emptyMap())
                val json = r.body?.let {
                    try {
                        if (!it.isBlank()) JSONObject(it) else null
                    } catch (e: Exception) {
                        null
                    }
                }
                val tr = json?.optString("tramite")?.takeIf { !it.isEmpty() && it != "null" }
                if (r.isSuccessful && tr != null) {
                    // The email and tramite are saved together so the next request for the same
                    // email sends this tramite back. errorConexion is cleared at the same time.
                    prefs.edit().putString("correoCodigo", correo).apply()
                    prefs.edit().putString("tramiteCodigo", tr).apply()
                    prefs.edit().putString("errorConexion", null).apply()
                    activity.mainHandler.post(ShowOutcome(activity, CredentialOk("Te mandamos un código a $correo."), 0))
                } else {
                    val msg = when {
                        // code 0: no hubo respuesta HTTP.
                        r.code == 0 -> "No hay conexión con Sytedor. Revisa tu internet."
                        else -> json?.optString("error").takeUnless { it.isNullOrEmpty() }
                            ?: "Sytedor no pudo mandar el código (${r.code})."
                    }
                    activity.mainHandler.post(ShowOutcome(activity, ErrorOutcome(msg), 0))
                }
            }

            // Muestra el resumen de los pagos de hoy.
            2 -> {
                // The dialog is skipped while the activity is finishing.
                if (!activity.isFinishing) {
                    AlertBuilder(activity)
                        .setTitle("Pagos de hoy")
                        .setMessage(text)
                        .setPositiveButton("Listo", null)
                        .show()
                }
            }

            // Vuelve a la pantalla; si hubo un error, lo muestra.
            3 -> {
                if (!activity.isFinishing) {
                    // A non-null text is an error to show. A null text means success, which clears
                    // offline before the redraw.
                    if (text != null) activity.showToast(text) else activity.offline = false
                    activity.refreshScreen()
                }
            }

            // Abre la pestaña de empresas cuando hay más de una.
            else -> {
                if (!activity.isFinishing) {
                    if (text != null) {
                        activity.showToast(text)
                    } else if (PagosSync.readEmpresas(activity).size < 2) {
                        activity.showToast("Tu cuenta tiene una sola empresa con los pagos del banco prendidos.")
                    } else {
                        activity.offline = true
                        activity.inSubpage = false
                        activity.refreshScreen()
                        activity.rootScroll.scrollTo(0, 0)
                    }
                }
            }
        }
    }
}
