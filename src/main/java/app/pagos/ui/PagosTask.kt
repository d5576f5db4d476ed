/*
 * Runs one step of the payments screen, chosen by mode; some modes are queued on the worker and
 * others are posted to the main handler. Background modes call PagosSync, DeviceUtils or
 * PaymentUtils, then post a main-thread follow-up: mode 2 posts mode 0, mode 5 posts mode 6, mode
 * 9 posts the fallback, and modes 1 and 3 post a MessageTask. Main-thread modes check isFinishing
 * before touching the screen.
 */
package app.pagos.ui

import android.util.Base64
import app.sytedor.SecureStorage
import app.pagos.device.DeviceUtils
import app.notification.BlockReasons
import online.sytedor.pagos.PagosActivity
import org.json.JSONObject
import service.ServiceLauncher
import app.payments.util.fetchCellphones

/**
 * Background and main-thread steps of the payments screen, chosen by [mode].
 */
class PagosTask(private val activity: PagosActivity, private val mode: Int) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                // The startup sync is over: refresh the screen and resume a pending request, if any.
                if (!activity.isFinishing) {
                    activity.syncing = false
                    activity.refreshScreen()
                    val prefs = activity.applicationContext.getSharedPreferences("sytedor_pagos", 0)
                    activity.applicationContext.applicationContext.getSharedPreferences("sytedor_cofre", 0)
                    if (prefs.getString("solicitud", null) != null) {
                        val handler = activity.mainHandler
                        val runnable = activity.pendingRunnable
                        // Removing first keeps a single queued copy of pendingRunnable.
                        handler.removeCallbacks(runnable)
                        handler.post(runnable)
                    }
                }
            }
            1 -> {
                // Fetch today's payments and show them as text.
                val url = "/api/pagos/hoy"
                val ksResponse = PagosSync.sendSignedRequest(activity, "GET", url, "")
                val statusCode = ksResponse.code
                val bodyString = ksResponse.body
                // The block check runs on every response, whether it succeeded or not.
                if (BlockReasons.isBlocked(bodyString, statusCode)) {
                    DeviceUtils.disconnectDevice(activity, bodyString)
                }
                val displayMessage = if (!ksResponse.isSuccessful) {
                    "No se pudieron traer los pagos de hoy ($statusCode)."
                } else {
                    try {
                        // A null body parses as an empty object, which has no array, so the result
                        // is "Hoy no han llegado pagos." rather than the error text.
                        val body = JSONObject(bodyString ?: "{}")
                        // Attempt to parse "pagos" array; if absent, fall back to "avisos"
                        val pagosArray = body.optJSONArray("pagos")
                            ?: body.optJSONArray("avisos")
                        if (pagosArray == null || pagosArray.length() == 0) {
                            "Hoy no han llegado pagos."
                        } else {
                            // One line per item
                            (0 until pagosArray.length())
                                .joinToString("\n", transform = PaymentLine(pagosArray, activity))
                        }
                    } catch (e: Exception) {
                        "Respuesta inesperada de Mercanto."
                    }
                }
                val message = displayMessage
                // MessageTask mode 2 shows the text on the main thread.
                activity.mainHandler.post(PagosTask2(activity, message, 2))
            }
            2 -> {
                // Startup sync; the rest only runs when a device key is stored.
                DeviceUtils.checkDeviceIntegrity(activity)
                PagosSync.uploader.flush(activity)
                val handler = activity.mainHandler
                val context = activity.applicationContext
                context.getSharedPreferences("sytedor_pagos", 0)
                val encoded = context.applicationContext.getSharedPreferences("sytedor_cofre", 0)
                    .getString("dispositivo", null)
                val key: String? = if (encoded == null) {
                    null
                } else {
                    try {
                        // Flag 2 is Base64.NO_WRAP. A missing value, bad Base64 or failed
                        // decryption all leave key null, so only prepare, the flush and the final
                        // redraw run.
                        val rawBytes = Base64.decode(encoded, 2)
                        val decrypted = SecureStorage.decrypt(rawBytes)
                        String(decrypted, Charsets.UTF_8)
                    } catch (e: Exception) {
                        null
                    }
                }
                if (key != null) {
                    PagosSync.refreshStatus(activity, false)
                    // When offline, the status is still refreshed and the service still started,
                    // but no payment sync runs.
                    if (!activity.offline) {
                        PagosSync.syncPayments(activity, 0L)
                    }
                    ServiceLauncher.start(activity)
                    val payments = fetchCellphones(activity).devices as List<*>?
                    if (payments != null) {
                        handler.post(tasks.PagosTask(activity, 8, payments))
                    }
                    PagosSync.pushSettings(activity, false)
                }
                // Posted whether or not a key exists, so startup always ends with a redraw unless
                // the activity is finishing.
                handler.post(PagosTask(activity, 0))
            }
            3 -> {
                val result = PagosSync.syncPayments(activity, 0L)
                activity.mainHandler.post(PagosTask2(activity, result, 4))
            }
            4 -> {
                PagosSync.pushSettings(activity, false)
            }
            5 -> {
                PagosSync.refreshStatus(activity, true)
                // Mode 6 redraws on the main thread only after refreshStatus has returned.
                activity.mainHandler.post(PagosTask(activity, 6))
            }
            6 -> {
                if (!activity.isFinishing) {
                    activity.refreshScreen()
                }
            }
            7 -> {
                PagosSync.uploader.flush(activity)
            }
            8 -> {
                val syncResult = fetchCellphones(activity)
                activity.mainHandler.post(tasks.PagosTask(activity, 11, syncResult))
            }
            9 -> {
                // Wipe local data and leave a notice for the next screen.
                DeviceUtils.forgetDevice(activity)
                val prefs = activity.applicationContext.getSharedPreferences("sytedor_pagos", 0)
                activity.applicationContext.applicationContext.getSharedPreferences("sytedor_cofre", 0)
                prefs.edit().putString("avisoDesconexion",
                    "Borraste los datos de este celular. " +
                    "Para volver a usarlo, conéctalo otra vez con el correo del dueño."
                ).apply()
                // The fallback branch then runs on the main thread: it drops the device list,
                // leaves the subpage, scrolls to the top and redraws.
                activity.mainHandler.post(PagosTask(activity, 10))
            }
            else -> {
                if (!activity.isFinishing) {
                    activity.devices = null
                    activity.inSubpage = false
                    activity.rootScroll.scrollTo(0, 0)
                    activity.refreshScreen()
                }
            }
        }
    }
}
