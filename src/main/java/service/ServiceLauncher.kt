/*
 * Starts the payments service, and answers whether it may keep running. The service is started
 * only on a linked phone (a device id in the secure storage) whose detection is on; it keeps
 * running only while the last integrity check found the phone fit (celularApto).
 */
package service

import android.content.Context
import android.content.Intent
import app.sytedor.SecureStorage
import online.sytedor.pagos.ServicioPagos

object ServiceLauncher {

    @JvmStatic
    fun start(context: Context) {
        if (SecureStorage(context).load("dispositivo") == null || !detecting(context)) return
        context.startForegroundService(Intent(context, ServicioPagos::class.java))
    }

    @JvmStatic
    fun canRun(context: Context): Boolean {
        val prefs = context.applicationContext.getSharedPreferences("sytedor_pagos", Context.MODE_PRIVATE)
        return prefs.getBoolean("celularApto", false) && SecureStorage(context).load("dispositivo") != null
    }

    // Detect mode on and not paused; both read true until written.
    internal fun detecting(context: Context): Boolean {
        val prefs = context.applicationContext.getSharedPreferences("sytedor_pagos", Context.MODE_PRIVATE)
        return prefs.getBoolean("modoDetecta", true) && prefs.getBoolean("detectando", true)
    }
}
