/*
 * Shows a linking step's outcome on the main thread (mode 0, the only one): an error goes to the
 * link form as errorConexion, a success is toasted. A pending owner's approval starts the poll,
 * and a 409's replaceable phones are offered in a list whose choice runs DialogActions mode 1.
 */
package app.pagos.ui

import app.pagos.device.DeviceUtils
import app.payments.util.LoginState
import app.util.AlertBuilder
import online.sytedor.pagos.PagosActivity

class ShowOutcome(
    private val activity: PagosActivity,
    private val outcome: LoginState,
    private val mode: Int,
) : Runnable {

    override fun run() {
        if (activity.isFinishing) return
        activity.connecting = false
        val prefs = activity.applicationContext.getSharedPreferences("sytedor_pagos", 0)
        val replaceable = DeviceUtils.replaceableDevices
        if (prefs.getString("solicitud", null) != null) {
            activity.mainHandler.removeCallbacks(activity.pendingRunnable)
            activity.mainHandler.postDelayed(activity.pendingRunnable, 3000L)
        } else if (outcome is ErrorOutcome) {
            prefs.edit().putString("errorConexion", outcome.message).apply()
            if (replaceable != null) {
                AlertBuilder(activity)
                    .setTitle("¿Qué celular reemplaza a este?")
                    .setItems(replaceable.map { it.nombre + " · " + it.marca + " " + it.modelo }.toTypedArray(),
                        DialogActions(replaceable, activity))
                    .setNegativeButton("Cancelar", null)
                    .show()
            }
        } else {
            activity.showToast(outcome.message)
        }
        activity.refreshScreen()
    }
}
