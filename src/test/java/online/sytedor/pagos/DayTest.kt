/*
 * Today's payments, sync, wiping this phone's data, and pause, detect
 * mode and speaking aloud.
 */
package online.sytedor.pagos

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.widget.Switch
import app.pagos.device.DeviceUtils
import app.pagos.ui.NoticeQueue
import app.pagos.ui.PagosSync
import app.pagos.ui.Speaker
import app.state.AppState
import app.sytedor.SecureStorage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import stubs.server.PagosServer
import java.io.File
import java.net.URL
import java.security.KeyStore

class DayTest : AppTestBase() {

    /**
     * Read again from the app's "sytedor_pagos" preferences on each use (mode 0 is private), so
     * each assertion sees what the activity has written since the last tap.
     */
    private val prefs get() = app.getSharedPreferences("sytedor_pagos", 0)

    /**
     * Casts to the platform AlertDialog so its buttons can be clicked; the cast throws if no
     * dialog has been shown yet.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Builds a notice in the shape that both the local queue and the upload endpoint accept; its
     * time is now, so it counts among today's payments.
     */
    private fun notice(id: String, texto: String) = JSONObject().put("id", id).put("paquete", "com.nequi")
        .put("titulo", "Nequi").put("texto", texto).put("hora", System.currentTimeMillis())

    /**
     * Taps the button and checks that a dialog with this title opened; the returned message is
     * either one line per payment or a single status sentence.
     */
    private fun today(a: PagosActivity): String {
        tap(a, "Pagos de hoy")
        assertEquals("Pagos de hoy", shadowOf(dialog()).title)
        return shadowOf(dialog()).message.toString()
    }

    /**
     * True only for an intent aimed at ServicioPagos; a null intent, left when no service was
     * started or stopped, gives false.
     */
    private fun service(i: Intent?) = i?.component?.className == ServicioPagos::class.java.name

    @Test
    fun todaysPaymentsShowOneLineAPayment() {
        val a = link()
        assertEquals("Hoy no han llegado pagos.", today(a))
        // One notice reaches the server through the local queue and the uploader, and the other
        // goes straight to the signed endpoint; both come back in the list.
        NoticeQueue(app).add(notice("a1", "Marta Pérez te envió $189.900"))
        PagosSync.uploader.flush(app)
        PagosSync.sendSignedRequest(app, "POST", "/api/pagos/avisos",
            JSONObject().put("avisos", JSONArray().put(notice("a2", "Tienes una transferencia nueva"))).toString())
        val lineas = today(a).split("\n")
        // The lines go in the failure message, so a wrong count shows what came back.
        assertEquals(lineas.toString(), 2, lineas.size)
        // The first text carries an amount and a payer, so its line shows both and a confirmed
        // status.
        assertTrue(lineas[0], Regex("\\d\\d:\\d\\d · \\$189\\.900 · Marta Pérez · com.nequi · pago confirmado").matches(lineas[0]))
        // The second text has neither, so those fields are left out rather than left blank, and
        // the line is marked for review.
        assertTrue(lineas[1], Regex("\\d\\d:\\d\\d · com.nequi · por revisar").matches(lineas[1]))
    }

    @Test
    fun todaysPaymentsFailuresAndABlockedPhone() {
        val a = link()
        server.stop()
        // With the server down no HTTP answer arrives, so the code in parentheses is 0; the stored
        // device survives because only a block removes it.
        assertEquals("No se pudieron traer los pagos de hoy (0).", today(a))
        assertNotNull(SecureStorage(app).load("dispositivo"))
        // A server that does not know this phone blocks it.
        server = PagosServer.start(0)
        // The new server takes a free port, so the base URL must point at it again before the next
        // request.
        System.setProperty("sytedor.baseUrl", server.baseUrl())
        assertEquals("No se pudieron traer los pagos de hoy (401).", today(a))
        // The 401 from a server that does not know the phone deletes the stored device record.
        assertNull(SecureStorage(app).load("dispositivo"))
    }

    @Test
    fun syncOpensTheCompaniesTabOrSaysThereIsOne() {
        val a = link()
        // Marks the companies as already chosen; in this state, sync opens the companies tab.
        prefs.edit().putBoolean("empresasElegidas", true).apply()
        tap(a, "Sincronizar")
        assertTrue(a.offline)
        assertTrue(screen(a).contains("¿Qué empresa recibe los pagos de cada banco?"))
        server.stop()
        tap(a, "Sincronizar")
        // With the server stopped, sync only raises a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No hay conexión"))

        // The second half starts with no device and a fresh server, and uses an account whose
        // owner approves by email.
        DeviceUtils.forgetDevice(app)
        server = PagosServer.start(0)
        System.setProperty("sytedor.baseUrl", server.baseUrl())
        val b = link("aprueba@tienda.example")
        // The mailbox entry ends with the approval link; fetching it approves the request, and
        // "Revisar ahora" then finishes linking.
        URL(server.buzon().last { it.startsWith("APROBAR") }.split(" ").last()).readBytes()
        tap(b, "Revisar ahora")
        tap(b, "Sincronizar")
        // An account with just one company that has bank payments turned on gets a toast instead
        // of the tab.
        assertEquals("Tu cuenta tiene una sola empresa con los pagos del banco prendidos.", ShadowToast.getTextOfLatestToast())
        assertFalse(screen(b).contains("¿Qué empresa"))
    }

    @Test
    fun wipeAsksTheDeviceThenErasesKeyQueueAndSettings() {
        val a = link()
        AppState(app).setBusinessAccounts(setOf("1234"))
        NoticeQueue(app).add(notice("a1", "Pago de $5.000"))
        tap(a, "Borrar los datos de este celular")
        // A failed device confirmation shows the prompt's own error text and leaves the stored
        // device in place.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelaste la confirmación.")
        settle(a)
        assertEquals("Cancelaste la confirmación.", ShadowToast.getTextOfLatestToast())
        assertNotNull(SecureStorage(app).load("dispositivo"))

        tap(a, "Borrar los datos de este celular")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        settle(a)
        // The final yes/no dialog appears only after the device confirms, and the erase runs on
        // its positive button.
        assertEquals("Borrar los datos de este celular", shadowOf(dialog()).title)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(a)
        // The checks cover the device and account records, the key alias in the Android keystore,
        // the notice queue file and the detect-mode setting.
        assertNull(SecureStorage(app).load("dispositivo"))
        assertNull(SecureStorage(app).load("cuentas"))
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("sytedor_pagos_v1"))
        assertFalse(File(app.noBackupFilesDir, "cola-avisos.bin").exists())
        assertFalse(prefs.contains("modoDetecta"))
        // After the erase, the screen shows the confirmation and then the link form.
        assertTrue(screen(a).contains("Borraste los datos de este celular."))
        assertTrue(screen(a).contains("Mandar código"))
    }

    @Test
    fun pauseDetectModeAndVoice() {
        // Starts from no stored device, so the phone is linked afresh.
        DeviceUtils.forgetDevice(app)
        val a = link()
        val servicios = shadowOf(app)
        tap(a, "Celulares de la cuenta")
        tap(a, "Pausar")
        assertTrue(screen(a).contains("En pausa: no está detectando pagos."))
        // Pausing stops ServicioPagos; the started list is then cleared so the next check sees
        // only the restart.
        assertTrue(service(servicios.nextStoppedService))
        servicios.clearStartedServices()
        tap(a, "Seguir detectando")
        assertTrue(screen(a).contains("Detectando pagos."))
        assertTrue(service(servicios.nextStartedService))

        // Finds a switch by its label among the views of the activity's scroll view, looked up
        // again on each call rather than kept.
        fun switch(label: String) = views(a.rootScroll).filterIsInstance<Switch>().first { it.text == label }
        tap(a, "Volver")
        switch("Detectar los pagos del banco").performClick()
        settle(a)
        // Turning detection off saves false and stops the service; turning it back on starts it
        // again.
        assertFalse(prefs.getBoolean("modoDetecta", true))
        assertFalse(switch("Detectar los pagos del banco").isChecked)
        assertTrue(service(servicios.nextStoppedService))
        servicios.clearStartedServices()
        switch("Detectar los pagos del banco").performClick()
        settle(a)
        assertTrue(service(servicios.nextStartedService))

        switch("Decir los pagos en voz alta").performClick()
        // Turning voice on saves the setting and creates a speech engine.
        assertTrue(prefs.getBoolean("vozAlta", false))
        // An engine that fails to start is released, and the next text starts a new one.
        val fallido = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The test hands the init result to Speaker itself.
        Speaker.onInit(TextToSpeech.ERROR)
        assertTrue(shadowOf(fallido).isShutdown)
        // Off and then on again creates a second engine; nothing is spoken before that engine
        // reports success.
        repeat(2) { switch("Decir los pagos en voz alta").performClick() }
        val voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertNull(voz.lastSpokenText)
        Speaker.onInit(TextToSpeech.SUCCESS)
        // The greeting queued while the engine was starting is spoken once init succeeds.
        assertEquals("Listo. Cobrix dirá aquí los pagos que lleguen.", voz.lastSpokenText)
        switch("Decir los pagos en voz alta").performClick()
        assertFalse(prefs.getBoolean("vozAlta", true))
        // Switching voice off saves false and speaks nothing more, so the list still holds only
        // the greeting.
        assertEquals(1, voz.spokenTextList.size)
    }
}
