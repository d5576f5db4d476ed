/*
 * The service's heartbeat: one signed POST of the phone's state to /api/pagos/dispositivo/yo/latido.
 * A reply that says the phone is blocked disconnects it.
 */
package tasks

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.PowerManager
import app.notification.BlockReasons
import app.pagos.device.DeviceUtils
import app.pagos.ui.PagosSync
import online.sytedor.pagos.LectorAvisos
import org.json.JSONObject

/**
 * Runs one heartbeat on the calling thread: it reads system services and preferences into a JSON
 * body, sends it signed, and checks the reply for a block. Only run() is shown acting; the kind
 * field is not read in it.
 */
class LatidoTask(val context: Context, val kind: Int) : Runnable {
  override fun run() {
    // Either service can be null. Each flag below compares against true, so a missing service
    // reports false instead of throwing.
    val notifications = context.getSystemService(NotificationManager::class.java)
    val power = context.getSystemService(PowerManager::class.java)
    val body =
      JSONObject()
        .put("lector", notifications?.isNotificationListenerAccessGranted(ComponentName(context, LectorAvisos::class.java)) == true)
        .put("notificaciones", notifications?.areNotificationsEnabled() == true)
        .put("bateria", power?.isIgnoringBatteryOptimizations(context.packageName) == true)
        .put("detectando", context.getSharedPreferences("sytedor_pagos", Context.MODE_PRIVATE).getBoolean("modoDetecta", true))
        .toString()
    val response = PagosSync.sendSignedRequest(context, "POST", "/api/pagos/dispositivo/yo/latido", body)
    // BlockRuleTest shows which replies count as blocked. The reply body is passed on so
    // disconnectDevice receives it as well.
    if (BlockReasons.isBlocked(response.body, response.code)) {
      DeviceUtils.disconnectDevice(context, response.body)
    }
  }
}
