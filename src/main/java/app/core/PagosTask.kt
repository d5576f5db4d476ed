/*
 * Runs one of three unrelated jobs from one Runnable, and each branch casts the untyped
 * constructor fields to its own types, so callers must pass matching objects for the chosen mode
 * or a ClassCastException follows. Mode 0 cancels one WorkSpec's work on each scheduler and then
 * reschedules through the shared database. Mode 1 renames this device and mode 2 disconnects a
 * device, each by a signed POST whose outcome is reduced to an error string or null. Both network
 * branches save results in the "sytedor_pagos" preferences and post a result task to the
 * activity's main handler, so the UI update runs on the main thread.
 */
package app.core

import androidx.work.impl.WorkDatabase
import androidx.work.impl.Scheduler
import androidx.work.impl.Schedulers

import online.sytedor.pagos.PagosActivity

import org.json.JSONObject

import androidx.work.impl.model.WorkSpec
import app.state.AppState
import app.pagos.device.DeviceUtils
import app.payments.util.errorMessage
import app.payments.util.handleUnauthorized
import app.payments.util.parseJsonOrNull
import app.pagos.ui.PagosSync
import app.pagos.ui.CellPhone
import app.pagos.ui.PhoneFollowUp
import app.pagos.ui.ShowResultTask
import androidx.work.Configuration

// Runs one of several background jobs; mode selects which one.
class PagosTask(
    @JvmField val instance: Any,
    @JvmField val imei: Any,
    @JvmField val otp: Any,
    @JvmField val activity: Any,
    @JvmField val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                val schedulers = instance as List<Scheduler>
                val workSpec = imei as WorkSpec
                val configuration = otp as Configuration
                val db = activity as WorkDatabase
                // Every scheduler cancels the work's id before schedule receives the whole
                // list, configuration and database.
                for (scheduler in schedulers) {
                    scheduler.cancel(workSpec.id)
                }
                Schedulers.schedule(configuration, db, schedulers)
            }


            1 -> {
                val pa = instance as PagosActivity
                val nombreNuevo = imei as String
                val counter = otp as kotlin.jvm.internal.Ref.BooleanRef
                val current = activity as AppState
                val body = JSONObject().put("nombre", nombreNuevo).toString()
                val resp = PagosSync.sendSignedRequest(pa, "POST", "/api/pagos/dispositivo/yo/nombre", body)
                var error: String? = "Este celular ya estaba desconectado de Mercalia."
                // When handleUnauthorized reports that it handled the response, neither inner
                // branch runs and the default message above is what gets posted.
                if (!handleUnauthorized(pa, resp)) {
                    if (!resp.isSuccessful) {
                        // The body is parsed here only to build the message, and the parse may
                        // yield null.
                        error = errorMessage(resp, parseJsonOrNull(resp.body))
                    } else {
                        val applicationContext = pa.applicationContext
                        val paymentsPrefs = applicationContext.getSharedPreferences("sytedor_pagos", 0)
                        // Opens the vault preferences; the result is not used.
                        applicationContext.applicationContext.getSharedPreferences("sytedor_cofre", 0)
                        // The new name is stored locally only after the server accepts it, and
                        // apply writes it asynchronously.
                        paymentsPrefs.edit().putString("nombre", nombreNuevo).apply()
                        error = null
                    }
                }
                // Posted in every outcome, so the UI always receives either the error text or
                // null.
                pa.mainHandler.post(ShowResultTask(counter, pa, error, current, nombreNuevo))
            }


            else -> {
                val pa = instance as PagosActivity
                val k = imei as CellPhone
                val tramite = otp as String
                val codigo = activity as String
                val idDispositivo = k.id
                val body = JSONObject()
                    .put("dispositivo", idDispositivo)
                    .put("tramite", tramite)
                    .put("codigo", codigo.trim())
                    .toString()
                val resp = PagosSync.sendSignedRequest(pa, "POST", "/api/pagos/dispositivo/yo/desconectar", body)
                var error: String? = "Este celular ya estaba desconectado de Mercalia."
                if (!handleUnauthorized(pa, resp)) {
                    val json = parseJsonOrNull(resp.body)
                    if (!resp.isSuccessful) {
                        error = errorMessage(resp, json)
                    } else {
                        // Local data is cleared only when the response flags "este"; a missing or
                        // false flag still counts as success, with nothing removed.
                        if (json != null && json.optBoolean("este")) {
                            val applicationContext = pa.applicationContext
                            val paymentsPrefs = applicationContext.getSharedPreferences("sytedor_pagos", 0)
                            // Opens the vault preferences; the result is not used.
                            applicationContext.applicationContext.getSharedPreferences("sytedor_cofre", 0)
                            // The company name is read before forgetDevice runs, with "tu negocio"
                            // used when it is unset.
                            val paisDespedida = paymentsPrefs.getString("empresa", null) ?: "tu negocio"
                            DeviceUtils.forgetDevice(pa)
                            val applicationContext1 = pa.applicationContext
                            // The preferences are opened again after forgetDevice so the farewell
                            // notice is written afterwards.
                            val paymentsPrefs1 = applicationContext1.getSharedPreferences("sytedor_pagos", 0)
                            applicationContext1.applicationContext.getSharedPreferences("sytedor_cofre", 0)
                            paymentsPrefs1.edit()
                                .putString("avisoDesconexion", "Este celular ya no confirma pagos de $paisDespedida. Puedes desinstalar la app.")
                                .apply()
                        }
                        error = null
                    }
                }
                // The integrity check runs only after a successful disconnect of the current
                // device.
                if (error == null && k.isCurrent) {
                    DeviceUtils.checkDeviceIntegrity(pa)
                }
                // Posted on the main handler in every outcome, carrying the error or null together
                // with the device.
                pa.mainHandler.post(PhoneFollowUp(pa, error, k, 3))
            }
        }
    }
}
