/*
 * The diagnostics report (seven taps on the title) and the privacy policy.
 */
package online.sytedor.pagos

import android.app.*
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class DiagnosticsTest : AppTestBase() {

    /**
     * The reset keeps an earlier dialog from counting. Six taps on the title must show nothing,
     * and the seventh opens the report, whose message is returned.
     */
    private fun report(a: PagosActivity): String {
        ShadowAlertDialog.reset()
        repeat(6) { tap(a, "Sytedor Pagos") }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        tap(a, "Sytedor Pagos")
        val d = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Diagnóstico", d.title)
        return d.message.toString()
    }

    @Test
    fun sevenTapsShowEveryProbesAnswerAndFailuresAsAnswers() {
        val a = open()
        // Robolectric knows no install source for the app: each install probe answers its failure.
        val failed = report(a).lines().filter { ": error NameNotFoundException: " in it }.map { it.substringBefore(':') }
        // The three install probes fail in this order, and each line starts with its probe name
        // before the first colon.
        assertEquals(listOf("installer", "initiatingPackage", "packageSource"), failed)

        val pkg = app.packageName
        // Gives the app a store install source, so the three probes answer with a package name and
        // the source constant, printed as "2 STORE".
        shadowOf(app.packageManager).setInstallSourceInfo(pkg, "com.android.vending", null, null, "com.android.vending", null,
            PackageInstaller.PACKAGE_SOURCE_STORE)
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // The restricted-settings op is set to ignored, which the report prints as 1; op 10008 is
        // set to errored, which the autostart line prints as 2.
        ops.setMode("android:access_restricted_settings", Process.myUid(), pkg, AppOpsManager.MODE_IGNORED)
        ops.setMode(10008, Process.myUid(), pkg, AppOpsManager.MODE_ERRORED)
        // The listener setting lists another component before this app's, so the report has to
        // find the app among several entries.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "other/.L:$pkg/.LectorAvisos")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        nm.setNotificationListenerAccessGranted(ComponentName(app, LectorAvisos::class.java), true)
        nm.setNotificationsEnabled(false)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(pkg, true)
        // The attempt flag is set but the app-info flag never is, hence true and false on the last
        // line.
        app.getSharedPreferences("sytedor_pagos", 0).edit().putBoolean("intentoLeerAvisos", true).commit()
        val lines = report(a).lines()
        // The first line starts with the API level Robolectric runs here; the rest of that line is
        // not checked.
        assertTrue(lines[0].startsWith("Android 15 (API 35) · "))
        assertEquals(
            listOf(
                "App 1.0.0", "installer: com.android.vending", "initiatingPackage: com.android.vending", "packageSource: 2 STORE",
                "unsafeCheckOpNoThrow(access_restricted_settings): 1", "unsafeCheckOpRawNoThrow(access_restricted_settings): 1",
                "lector concedido (enabled_notification_listeners): true", "isNotificationListenerAccessGranted: true",
                "notificaciones: false", "batería ignorada: true", "autoinicio Xiaomi (MIUIOP 10008): 2",
                "paso ①: intentó=true · fue a la información de la app=false",
            ),
            lines.drop(1),
        )
    }

    @Test
    fun privacyPolicyOpensTheBrowserOrShowsItsAddress() {
        val a = open()
        tap(a, "Política de privacidad")
        val intent = shadowOf(a).nextStartedActivity
        // The first tap starts a view intent for the policy page.
        assertEquals(listOf(Intent.ACTION_VIEW, "https://pagos.example/privacidad"), listOf(intent.action, intent.dataString))
        // No browser: startActivity throws, and the toast gives the address.
        shadowOf(app).checkActivities(true)
        tap(a, "Política de privacidad")
        // No activity is recorded, and the toast shows the address without its scheme.
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals("No se pudo abrir el navegador. La política está en pagos.example/privacidad", ShadowToast.getTextOfLatestToast())
    }
}
