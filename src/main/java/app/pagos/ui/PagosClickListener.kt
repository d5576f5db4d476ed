/*
 * A click handler whose mode selects the action. Mode 0 switches the activity into bank picking,
 * mode 1 counts taps toward a hidden diagnostics report, and any other mode opens the privacy
 * policy in a browser. Every branch works through state and methods of PagosActivity, such as
 * retries, pickingBanks, inSubpage, refreshScreen and raiz.
 */
package app.pagos.ui

import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import app.sytedor.AppInfo
import app.log.addProbe
import app.util.AlertBuilder
import online.sytedor.pagos.PagosActivity
import app.pagos.ui.SystemStateProvider as InstallerProbe

class PagosClickListener(val activity: PagosActivity, val mode: Int) :
    View.OnClickListener {

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                // pickingBanks is set and inSubpage cleared before refreshScreen so the redraw
                // shows bank picking. raiz is then scrolled back to its top.
                activity.pickingBanks = true
                activity.inSubpage = false
                activity.refreshScreen()
                activity.rootScroll.scrollTo(0, 0)
            }

            // Siete toques seguidos abren el diagnóstico.
            1 -> {
                // The count lives on the activity's retries. Taps one through six only increment
                // it. The seventh resets it to 0 and builds the report.
                activity.retries++
                if (activity.retries >= 7) {
                    activity.retries = 0
                    val l = mutableListOf<String>()
                    l += "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · ${Build.MANUFACTURER} ${Build.MODEL}"
                    l += "App ${AppInfo.versionName}"
                    // Each probe is added only from the API level where its platform call exists:
                    // installer fields from 30, package source from 33, app-ops checks from 29 and
                    // listener access from 27.
                    if (Build.VERSION.SDK_INT >= 30) {
                        l.addProbe("installer", InstallerProbe(activity, 5))
                        l.addProbe("initiatingPackage", InstallerProbe(activity, 6))
                    }
                    if (Build.VERSION.SDK_INT >= 33) {
                        l.addProbe("packageSource", InstallerProbe(activity, 7))
                    }
                    val notifOps = activity.getSystemService(AppOpsManager::class.java)
                    if (Build.VERSION.SDK_INT >= 29) {
                        l.addProbe("unsafeCheckOpNoThrow(access_restricted_settings)", AppOpsProbe(notifOps, 0, activity))
                        l.addProbe("unsafeCheckOpRawNoThrow(access_restricted_settings)", AppOpsProbe(notifOps, 1, activity))
                    }
                    l.addProbe("lector concedido (enabled_notification_listeners)", InstallerProbe(activity, 0))
                    if (Build.VERSION.SDK_INT >= 27) {
                        l.addProbe("isNotificationListenerAccessGranted", InstallerProbe(activity, 1))
                    }
                    l.addProbe("notificaciones", InstallerProbe(activity, 2))
                    l.addProbe("batería ignorada", InstallerProbe(activity, 3))
                    l.addProbe("autoinicio Xiaomi (MIUIOP 10008)", InstallerProbe(activity, 4))
                    val ppp = activity.applicationContext.getSharedPreferences("sytedor_pagos", 0)
                    activity.applicationContext.applicationContext.getSharedPreferences("sytedor_cofre", 0)
                    // Both flags read false when they were never written.
                    l += "paso ①: intentó=${ppp.getBoolean("intentoLeerAvisos", false)} · fue a la información de la app=${ppp.getBoolean("fueAInfoApp", false)}"
                    val texto = l.joinToString("\n")
                    // The same text goes to the log under SytedorDiag and into a dialog.
                    Log.i("SytedorDiag", texto)
                    AlertBuilder(activity)
                        .setTitle("Diagnóstico")
                        .setMessage(texto)
                        .setPositiveButton("Cerrar", null)
                        .show()
                }
            }

            // Abre la política de privacidad en el navegador.
            else -> {
                // startActivity throws when no app can handle the view intent. The toast then
                // gives the policy's address to open by hand.
                try {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://pagos.example/privacidad"))
                    )
                } catch (e: Exception) {
                    activity.showToast("No se pudo abrir el navegador. La política está en pagos.example/privacidad")
                }
            }
        }
    }
}
