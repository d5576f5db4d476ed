/*
 * Opening the app, linking by the owner's code, replacing a phone, approval by email, linking
 * with Google; and the texts of their error paths.
 */
package online.sytedor.pagos

import android.app.KeyguardManager
import app.pagos.device.DeviceUtils
import app.sytedor.SecureStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.PagosServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class LinkingTest : AppTestBase() {

    /**
     * The stored device record, or null when the phone is not linked.
     */
    private fun device() = SecureStorage(app).load("dispositivo")

    @Test
    fun unlinkedPhoneShowsTheLinkFormAndAnOldAppIsToldToUpdate() {
        server.stop()
        val datos = File.createTempFile("servidor", ".json")
        // Copies the stub server data with a minimum version of 9.0 inserted as the first key,
        // which is above the app's 1.0.0, so linking ends on the update screen.
        datos.writeText(File("stubs/data/servidor.json").readText().replaceFirst("{", "{\"versionMinima\": \"9.0\","))
        System.setProperty("pagos.datos", datos.path)
        try {
            server = PagosServer.start(0)
            System.setProperty("sytedor.baseUrl", server.baseUrl())
            val a = link()
            assertTrue(screen(a), screen(a).contains("Actualiza la app"))
        } finally {
            // Cleared so that later servers start from the default data.
            System.clearProperty("pagos.datos")
        }
        // The device stored by that link sends the next launch straight to detecting.
        val b = open()
        assertTrue(screen(b).contains("Detectando pagos."))
        DeviceUtils.forgetDevice(app)
        val c = open()
        // With no device, both ways of linking are offered.
        assertTrue(screen(c).contains("Mandar código"))
        assertTrue(screen(c).contains("Conectar con Google"))
    }

    @Test
    fun ownersCodeLinksThePhone() {
        val a = link()
        assertNotNull(device())
        assertEquals("Celular conectado.", ShadowToast.getTextOfLatestToast())
        assertTrue(screen(a).contains("celular de pagos de Tienda Centro"))
        assertTrue(app.getSharedPreferences("sytedor_pagos", 0).getBoolean("modoDetecta", false))
    }

    @Test
    fun eachLinkingErrorHasItsText() {
        val a = open()
        type(a, "Correo del dueño", "no-es-correo")
        tap(a, "Mandar código")
        assertTrue(screen(a).contains("Escribe bien el correo del dueño."))
        type(a, "Correo del dueño", "dueno@tienda.example")
        tap(a, "Mandar código")
        assertEquals("Te mandamos un código a dueno@tienda.example.", ShadowToast.getTextOfLatestToast())
        // Types six digits that differ from the last code sent, so the code is wrong whatever the
        // server chose; no tap follows, and after settling the error shows.
        type(a, "Código de 6 dígitos", if (lastCode() == "000000") "111111" else "000000")
        settle(a)
        assertTrue(screen(a).contains("El código no es correcto."))
        assertNull(device())
        server.stop()
        tap(a, "Conectar este celular")
        // With the server down, the connection error replaces the form message.
        assertTrue(screen(a).contains("No hay conexión con Vendora. Revisa tu internet."))
        // A phone without a screen lock is refused, and the reason is shown.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(false)
        type(a, "Correo del dueño", "dueno@tienda.example")
        tap(a, "Mandar código")
        assertTrue(screen(a).contains("Este celular no puede ser celular de pagos: el celular no tiene bloqueo de pantalla"))
    }

    @Test
    fun aFullAccountOffersItsPhonesToReplace() {
        link()
        DeviceUtils.forgetDevice(app)
        link()
        DeviceUtils.forgetDevice(app)
        // The third link finds the account full and offers its phones in a list instead of storing
        // a device.
        val a = link()
        assertNull(device())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Picking the first phone replaces it and links this one.
        shadowOf(dialog).clickOnItem(0)
        settle(a)
        assertNotNull(device())
        assertTrue(screen(a).contains("Detectando pagos."))
    }

    /**
     * Opening the connection and reading the status performs the request; only the HTTP status is
     * returned.
     */
    private fun get(url: String) = (URL(url).openConnection() as HttpURLConnection).responseCode

    @Test
    fun ownersApprovalByEmailLinksOrRejects() {
        val b = link("aprueba@tienda.example")
        assertTrue(screen(b).contains("Esperando su respuesta"))
        get(server.buzon().last { it.startsWith("RECHAZAR") }.split(" ").last())
        tap(b, "Revisar ahora")
        assertNull(device())
        assertTrue(screen(b).contains("La conexión se rechazó desde el correo"))

        val a = link("aprueba@tienda.example")
        get(server.buzon().last { it.startsWith("APROBAR") }.split(" ").last())
        tap(a, "Revisar ahora")
        assertNotNull(device())
        assertTrue(screen(a).contains("Detectando pagos."))
    }

    @Test
    fun stoppingTheWaitClearsTheRequest() {
        val a = link("aprueba@tienda.example")
        tap(a, "Dejar de esperar")
        // Stopping the wait removes the saved request and returns to the form.
        assertNull(app.getSharedPreferences("sytedor_pagos", 0).getString("solicitud", null))
        assertTrue(screen(a).contains("Mandar código"))
    }

    @Test
    fun googleSignInLinksThePhone() {
        val a = open()
        // Signing in with Google links at once to the stub account's company.
        tap(a, "Conectar con Google")
        assertNotNull(device())
        assertTrue(screen(a).contains("celular de pagos de Tienda Centro"))
    }
}
