/*
 * The setup guide on a linked phone. Each step shows its state, a tap opens the right
 * place (the disclosure first for reading notices, the runtime request for notifications), and
 * coming back from the settings reads the states again.
 */
package online.sytedor.pagos

import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import app.pagos.ui.PaymentTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

class GuideTest : AppTestBase() {

    /**
     * Read again from the shared preferences on each use, so values written by the activity are
     * seen.
     */
    private val prefs get() = app.getSharedPreferences("sytedor_pagos", 0)

    // A linked phone with notifications off and the battery limited, its activity still resumable.
    private fun linked(): org.robolectric.android.controller.ActivityController<PagosActivity> {
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        link()
        // A fresh activity built through a controller, so the tests can pause and resume it and
        // make it read the steps again.
        return Robolectric.buildActivity(PagosActivity::class.java).setup().also { settle(it.get()) }
    }

    /**
     * Returns and consumes the next started activity, or null when none was started.
     */
    private fun opened(a: PagosActivity) = shadowOf(a).nextStartedActivity

    /**
     * Clicks a button on the latest dialog, then runs the main looper so the work posted by the
     * click finishes before the assertions.
     */
    private fun press(button: Int) {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun readingNoticesShowsTheDisclosureOpensTheListenerSettingsAndComingBackRefreshes() {
        val c = linked()
        val a = c.get()
        // With notifications off, the battery limited and no listener granted, three steps are
        // missing; the screen text doubles as the failure message.
        assertTrue(screen(a), screen(a).contains("Faltan 3 pasos:"))
        assertTrue(screen(a).contains("Leer los avisos de los bancos: falta"))
        assertTrue(screen(a).contains("Mostrar notificaciones: falta"))
        assertTrue(screen(a).contains("Funcionar sin límite de batería: falta"))
        // The ids of the missing steps are saved in display order, joined by commas.
        assertEquals("leer_avisos,notificaciones,bateria", prefs.getString("ultimosFaltan", null))
        // The autostart step is hidden because the default build is not from that manufacturer.
        assertFalse(screen(a).contains("Inicio automático (Xiaomi)"))

        tap(a, "Leer los avisos de los bancos: falta")
        // The first tap shows the disclosure instead of leaving the app.
        assertNull(opened(a))
        // The dialog text is every disclosure paragraph, joined by a blank line.
        assertEquals(PaymentTexts.disclosures.joinToString("\n\n"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        press(DialogInterface.BUTTON_POSITIVE)
        // Accepting records both the consent and the attempt, then opens the listener settings.
        assertTrue(prefs.getBoolean("aceptoDivulgacion", false))
        assertTrue(prefs.getBoolean("intentoLeerAvisos", false))
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, opened(a).action)

        // Access is granted through the secure setting that lists enabled listeners, in short
        // component form.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, LectorAvisos::class.java).flattenToShortString())
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Pausing and resuming is what makes the guide read the states again.
        c.pause().resume()
        // Only the notifications step is still missing; the restricted-settings step, shown once
        // reading has been attempted, counts as done.
        assertTrue(screen(a), screen(a).contains("Faltan 1 pasos:"))
        assertTrue(screen(a).contains("Leer los avisos de los bancos: listo"))
        assertTrue(screen(a).contains("Funcionar sin límite de batería: listo"))
        assertTrue(screen(a).contains("Permitir los ajustes restringidos: listo"))
        // A step already done does nothing when tapped.
        tap(a, "Leer los avisos de los bancos: listo")
        assertNull(opened(a))
        // Any dialog shown earlier must not be showing now.
        assertNull(ShadowAlertDialog.getLatestDialog().takeIf { it.isShowing })
    }

    @Test
    fun notificationsAreAskedAtRunTimeAndARefusalIsAnswered() {
        val a = linked().get()
        tap(a, "Mostrar notificaciones: falta")
        // The runtime request uses request code 7 and asks only for POST_NOTIFICATIONS.
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(7, asked.requestCode)
        assertEquals(listOf("android.permission.POST_NOTIFICATIONS"), asked.requestedPermissions.toList())
        // The flag stays set while the request is pending.
        assertTrue(a.openedSettings)

        // The denial is passed in by hand; it clears the flag and shows a dialog that explains the
        // permission.
        a.onRequestPermissionsResult(7, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(a.openedSettings)
        // Declining that dialog answers with a toast; after a second denial, accepting opens the
        // app's notification settings for this package.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Sin este permiso, Cobrix no puede confirmar pagos. Puedes volver a intentarlo cuando quieras.",
            ShadowToast.getTextOfLatestToast())
        a.onRequestPermissionsResult(7, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        press(DialogInterface.BUTTON_POSITIVE)
        val ajustes = opened(a)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, ajustes.action)
        assertEquals(app.packageName, ajustes.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun batteryRestrictedSettingsAndASecondReadingOpenTheirSettings() {
        val c = linked()
        val a = c.get()
        tap(a, "Funcionar sin límite de batería: falta")
        val bateria = opened(a)
        // The battery step opens the system request to ignore optimizations, addressed to this
        // package.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, bateria.action)
        assertEquals("package:" + app.packageName, bateria.dataString)
        // The restricted-settings step stays hidden until reading notices has been attempted.
        assertFalse(screen(a).contains("Permitir los ajustes restringidos"))

        tap(a, "Leer los avisos de los bancos: falta")
        // Declining the disclosure opens nothing and leaves the attempt flag off.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Sin este permiso, Cobrix no puede confirmar pagos. Puedes volver a intentarlo cuando quieras.",
            ShadowToast.getTextOfLatestToast())
        assertNull(opened(a))
        assertFalse(prefs.getBoolean("intentoLeerAvisos", false))

        tap(a, "Leer los avisos de los bancos: falta")
        press(DialogInterface.BUTTON_POSITIVE)
        // Accepting sets the attempt flag; the settings intent is consumed here so that later
        // checks see only the app-info screen.
        opened(a)
        // After resuming, the listener is still missing, so the restricted-settings step shows as
        // missing.
        c.pause().resume()
        tap(a, "Permitir los ajustes restringidos: falta")
        // Tapping the step records the visit to app info and opens the app's details screen; the
        // button of the same name opens that screen too.
        assertTrue(prefs.getBoolean("fueAInfoApp", false))
        val info = opened(a)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.action)
        assertEquals("package:" + app.packageName, info.dataString)
        tap(a, "Abrir la información de la app")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened(a).action)

        // Once the disclosure was accepted, reading notices goes straight to the settings.
        tap(a, "Leer los avisos de los bancos: falta")
        // Trying to read notices again clears the visit flag.
        assertFalse(prefs.getBoolean("fueAInfoApp", true))
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, opened(a).action)
    }

    @Test
    fun xiaomiAutostartShowsOnXiaomiBrandsAndOpensItsSettings() {
        // The manufacturer and brand are set, and op 10008 is ignored, before the activity is
        // built, so the autostart step shows as missing.
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowBuild.setBrand("Redmi")
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        ops.setMode(10008, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        val c = linked()
        val a = c.get()
        tap(a, "Inicio automático (Xiaomi): falta")
        // Opens the manufacturer's autostart screen by its explicit component.
        assertEquals(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            opened(a).component)
        // Allowing the op and then resuming turns the step to done.
        ops.setMode(10008, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        c.pause().resume()
        assertTrue(screen(a).contains("Inicio automático (Xiaomi): listo"))
    }
}
