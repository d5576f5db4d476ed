/*
 * The notification listener. A notice posted by one of the business's bank apps is cleaned,
 * searched for account digits and queued in cola-avisos.bin, then sent on the listener's own
 * thread. Notices of other apps are dropped unsent, and nothing is kept while the phone is not
 * linked or detection is off or paused.
 */
package online.sytedor.pagos

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import app.notification.AccountNumbers
import app.notification.ExtractorFunction
import app.notification.Formatting
import app.pagos.ui.NoticeQueue
import app.pagos.ui.PagosSync
import app.sytedor.SecureStorage
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LectorAvisos : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val paquete = sbn.packageName ?: return
        if (paquete !in PagosSync.getNegocioPackages(this)) return
        val prefs = getSharedPreferences("sytedor_pagos", MODE_PRIVATE)
        if (!prefs.getBoolean("modoDetecta", true) || !prefs.getBoolean("detectando", true)) return
        if (SecureStorage(this).load("dispositivo") == null) return
        val extras = sbn.notification?.extras ?: return
        val titulo = Formatting.cleanText(extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
        // The expanded text holds the whole message when the bank sends one; the short text may be
        // cut.
        val texto = Formatting.cleanText(
            (extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: extras.getCharSequence(Notification.EXTRA_TEXT))
                ?.toString()
        )
        if (titulo.isEmpty() && texto.isEmpty()) return
        val digitos = ExtractorFunction(3)
        val cuentas = LinkedHashSet<String>()
        for (pattern in AccountNumbers.accountPatterns) {
            pattern.findAll("$titulo $texto").forEach { cuentas.add(digitos(it) as String) }
        }
        val aviso = JSONObject()
            .put("id", sbn.key + sbn.postTime)
            .put("paquete", paquete)
            .put("titulo", titulo)
            .put("texto", texto)
            .put("cuentas", JSONArray(cuentas.toList()))
            .put("hora", sbn.postTime)
        // Queued before sending, so a failed send leaves it for the next flush.
        synchronized(NoticeQueue.lock) {
            NoticeQueue(this).add(aviso)
        }
        val appContext = applicationContext
        executor.execute { PagosSync.uploader.flush(appContext) }
    }

    companion object {
        @JvmField
        val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "lector-avisos").apply { isDaemon = true }
        }
    }
}
