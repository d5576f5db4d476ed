/*
 * The account's phones, renaming this phone, disconnecting a phone with the owner's
 * code, and this phone's own entry.
 */
package online.sytedor.pagos

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.pagos.device.DeviceUtils
import app.pagos.ui.PagosSync
import app.sytedor.SecureStorage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.PagosServer

/**
 * Tests the account's phones page through the rendered views and dialogs. twoPhones links twice
 * with the device forgotten in between, so the account has two phones and the second link is this
 * phone. rows picks the list entries by their leading ● or ○ mark. press clicks a dialog's
 * positive button and lets the activity settle. disconnect goes from a phone's entry dialog to the
 * code dialog and types the owner's code, or a wrong one.
 */
class PhonesTest : AppTestBase() {

    /**
     * Buttons are excluded because Button is a TextView and could carry the same marks.
     */
    private fun rows(a: PagosActivity) = views(a.rootScroll).filterIsInstance<TextView>()
        .filter { it !is Button && (it.text.startsWith("● ") || it.text.startsWith("○ ")) }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun press(a: PagosActivity, d: AlertDialog) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(a)
    }

    // Two phones on the owner's account; the second one is this phone, on its phones page.
    private fun twoPhones(): PagosActivity {
        link()
        // Forgetting the device makes the next link register a new phone rather than reuse the
        // first.
        DeviceUtils.forgetDevice(app)
        val a = link()
        tap(a, "Celulares de la cuenta")
        return a
    }

    // Opens a phone's entry, asks for the owner's code and types it (or a wrong one).
    private fun disconnect(a: PagosActivity, wrong: Boolean = false) {
        // The entry dialog's positive button opens the code dialog checked next.
        press(a, dialog())
        val d = dialog()
        // The wrong code flips the lowest bit and re-pads to six digits, so "000123" becomes
        // "000122".
        assertTrue(shadowOf(d).title.startsWith("Desconectar"))
        (shadowOf(d).view as EditText).setText(if (wrong) (lastCode().toInt() xor 1).toString().padStart(6, '0') else lastCode())
        press(a, d)
    }

    @Test
    fun phonesOfTheAccountListThisPhoneFirst() {
        val a = twoPhones()
        val lista = rows(a)
        assertEquals(2, lista.size)
        // This phone comes first and is marked "(este)" even though it was linked second.
        assertTrue(lista[0].text.toString(), lista[0].text.endsWith("(este)"))
        assertFalse(lista[1].text.endsWith("(este)"))
        // Refreshing takes the name the server has now.
        PagosSync.sendSignedRequest(app, "POST", "/api/pagos/dispositivo/yo/nombre", "{\"nombre\":\"Caja 2\"}")
        tap(a, "Actualizar")
        assertTrue(screen(a).contains("Caja 2 · celular de pagos"))
        tap(a, "Volver")
        assertTrue(screen(a).contains("Pagos de hoy"))
        // After "Volver", no row marked "(este)" is left on screen.
        assertFalse(screen(a).contains("(este)"))
    }

    @Test
    fun theListIsAskedOnceAVisit() {
        val a = link()
        // With the server stopped, the list request fails while the page shows "Cargando…".
        server.stop()
        tap(a, "Celulares de la cuenta")
        assertTrue(screen(a).contains("Cargando…"))
        a.worker.submit {}.get()
        // Once the worker's tasks have run, the main looper has nothing queued, so the failure
        // schedules no second request.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
        // Coming back asks again; a server that does not know this phone blocks it.
        tap(a, "Volver")
        // Port 0 takes a free port. Opening the page again asks the new server, whose answer
        // clears the stored device id.
        server = PagosServer.start(0)
        System.setProperty("sytedor.baseUrl", server.baseUrl())
        tap(a, "Celulares de la cuenta")
        assertNull(SecureStorage(app).load("dispositivo"))
    }

    @Test
    fun renamingThisPhone() {
        val a = link()
        tap(a, "Celulares de la cuenta")
        // A name of only spaces is refused with a toast before anything is sent.
        type(a, "Nombre de este celular", "  ")
        tap(a, "Guardar nombre")
        assertEquals("Escribe un nombre.", ShadowToast.getTextOfLatestToast())

        // Tabs, newlines and repeated spaces collapse to single spaces and the ends are trimmed,
        // giving "Caja principal".
        type(a, "Nombre de este celular", "  Caja\t\n principal  ")
        val guardar = views(a.rootScroll).first { it is Button && it.text == "Guardar nombre" }
        val antes = ShadowToast.shownToastCount()
        // Two clicks before settling give one toast, so the second click is ignored while the
        // first save is in flight.
        guardar.performClick()
        guardar.performClick()
        settle(a)
        assertEquals(1, ShadowToast.shownToastCount() - antes)
        assertEquals("Este celular ahora se llama Caja principal.", ShadowToast.getTextOfLatestToast())
        assertTrue(screen(a).contains("Caja principal · celular de pagos de Tienda Centro"))
        val yo = JSONObject(PagosSync.sendSignedRequest(app, "GET", "/api/pagos/dispositivo/yo", "").body!!)
        assertEquals("Caja principal", yo.getString("nombre"))

        // The guard is freed by the result, error or not.
        server.stop()
        // This save is accepted and reaches the network error, and the old name stays on screen.
        type(a, "Nombre de este celular", "Mostrador")
        tap(a, "Guardar nombre")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No hay conexión"))
        assertTrue(screen(a).contains("Caja principal ·"))
    }

    @Test
    fun disconnectingAnotherPhoneNeedsTheOwnersCode() {
        val a = twoPhones()
        // Index 1 is the other phone, since this phone is listed first.
        rows(a)[1].performClick()
        disconnect(a, wrong = true)
        assertEquals("El código no es correcto.", ShadowToast.getTextOfLatestToast())
        // A wrong code leaves both phones listed.
        assertEquals(2, rows(a).size)

        rows(a)[1].performClick()
        disconnect(a)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Se desconectó"))
        assertEquals(1, rows(a).size)
        // Disconnecting the other phone keeps this phone's stored device id.
        assertNotNull(SecureStorage(app).load("dispositivo"))
    }

    @Test
    fun thisPhoneOpensAsAnEntryAndDisconnectingItForgetsIt() {
        val a = link()
        // With no stored "nombre", the entry's title is "Este celular".
        app.getSharedPreferences("sytedor_pagos", 0).edit().remove("nombre").apply()
        tap(a, "Celulares de la cuenta")
        tap(a, "Ver este celular")
        assertEquals("Este celular", shadowOf(dialog()).title)
        disconnect(a)
        assertNull(SecureStorage(app).load("dispositivo"))
        assertTrue(screen(a), screen(a).contains("Este celular ya no confirma pagos de Tienda Centro."))
        // The page falls back to linking, offering "Mandar código" again.
        assertTrue(screen(a).contains("Mandar código"))
    }
}
