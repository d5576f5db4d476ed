/*
 * The payments service with its heartbeat, and the phone the server blocked.
 */
package online.sytedor.pagos

import android.app.KeyguardManager
import android.app.NotificationManager
import app.pagos.ui.NoticeQueue
import app.pagos.ui.PagosSync
import app.sytedor.SecureStorage
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit

/**
 * Starts ServicioPagos under Robolectric and checks that it flushes the notice queue and keeps a
 * single heartbeat future in PagosSync.latidoFuture. It also checks that an unfit phone or detect
 * mode off makes the service stop itself, and that a heartbeat from a phone blocked on the server
 * wipes the phone's link. started holds each controller so stopServices destroys them after every
 * test. startService reuses the first controller, so a second call sends another start command to
 * the same instance.
 */
class ServiceTest : AppTestBase() {

    /**
     * Controllers built in this test, destroyed in stopServices after each test.
     */
    private val started = ArrayList<ServiceController<ServicioPagos>>()

    // A heartbeat left by another test class's service would stand for this one's.
    @Before
    fun noHeartbeat() = synchronized(PagosSync) { PagosSync.latidoFuture = null }

    @After
    fun stopServices() = started.forEach { it.destroy() }

    // Starts the service as the system does after ServiceLauncher asked for it, and waits for
    // tasks.PagosTask's last kind and the first heartbeat.
    private fun startService(): ServicioPagos {
        val c = started.firstOrNull() ?: Robolectric.buildService(ServicioPagos::class.java).create().also { started += it }
        // Flags 0; the start id is the list size, which is 1 after the first build.
        c.startCommand(0, started.size)
        // The 20-second timeout makes a stuck latidos executor throw TimeoutException instead of
        // hanging the test.
        repeat(2) { c.get().latidos.submit {}.get(20, TimeUnit.SECONDS) }
        return c.get()
    }

    private fun queue() = File(app.noBackupFilesDir, "cola-avisos.bin")

    private fun waitForEmptyQueue() {
        // Polls up to 200 times every 50 ms, about ten seconds, then returns silently; the
        // caller's assertion reports a leftover file.
        repeat(200) { if (!queue().exists()) return; Thread.sleep(50) }
    }

    private fun prefs() = app.getSharedPreferences("sytedor_pagos", 0)

    @Test
    fun theServiceFlushesTheQueueAndKeepsOneHeartbeat() {
        val a = link()
        // Linking alone asked for the service to start.
        assertEquals(ServicioPagos::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        NoticeQueue(app).add(JSONObject().put("id", "a1").put("paquete", "com.nequi.MobileApp")
            .put("texto", "Ana Ruiz te envió $12.000").put("hora", System.currentTimeMillis()))
        val s = startService()
        assertEquals("servicio-pagos", shadowOf(s).lastForegroundNotification.channelId)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("servicio-pagos"))
        waitForEmptyQueue()
        assertTrue(!queue().exists())
        val latido = PagosSync.latidoFuture!!
        // A second start command on the same instance keeps the same future, so no second
        // heartbeat is scheduled.
        startService()
        assertSame(latido, PagosSync.latidoFuture)
        tap(a, "Pagos de hoy")
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("Ana Ruiz"))
    }

    @Test
    fun anUnfitPhoneOrDetectModeOffStopsTheService() {
        link()
        // A phone without a secure lock screen makes the service stop itself, remove its
        // notification and schedule no heartbeat.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(false)
        val s = startService()
        assertTrue(shadowOf(s).isStoppedBySelf)
        assertTrue(shadowOf(s).notificationShouldRemoved)
        assertNull(PagosSync.latidoFuture)
        // Destroying and clearing makes the next startService build a fresh instance.
        started.forEach { it.destroy() }
        started.clear()

        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // With the lock screen secure again, "modoDetecta" false alone stops the service.
        prefs().edit().putBoolean("modoDetecta", false).apply()
        val t = startService()
        assertTrue(shadowOf(t).isStoppedBySelf)
        assertNull(PagosSync.latidoFuture)
    }

    // The owner disconnects this phone on the server, with the code mailed to them.
    private fun disconnectOnServer() {
        val id = SecureStorage(app).load("dispositivo")
        PagosSync.sendSignedRequest(app, "POST", "/api/pagos/dispositivo/yo/desconectar/codigo", "{\"dispositivo\":\"$id\"}")
        // The last mail is split on spaces; its third and fourth words are the request and the
        // code. Fewer than four words fails the destructuring.
        val (_, _, tramite, codigo) = server.buzon().last().split(" ")
        val r = PagosSync.sendSignedRequest(app, "POST", "/api/pagos/dispositivo/yo/desconectar",
            "{\"dispositivo\":\"$id\",\"tramite\":\"$tramite\",\"codigo\":\"$codigo\"}")
        assertTrue(r.body, r.isSuccessful)
    }

    @Test
    fun theHeartbeatOfABlockedPhoneDisconnectsIt() {
        link()
        disconnectOnServer()
        NoticeQueue(app).add(JSONObject().put("id", "a2"))
        // The queue's flush waits, so the heartbeat is the one that meets the block.
        synchronized(PagosSync.uploader) { startService() }
        // The blocked heartbeat removes the device id and the signing key alias, empties the queue
        // and stops the service.
        assertNull(SecureStorage(app).load("dispositivo"))
        assertTrue(!KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("sytedor_pagos_v1"))
        assertTrue(!queue().exists())
        assertEquals(ServicioPagos::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val aviso = prefs().getString("avisoDesconexion", null)!!
        assertTrue(aviso, aviso.startsWith("Te desconectaron desde un celular de pagos, con el código del dueño el "))
        assertTrue(aviso.endsWith(". Este celular ya no confirma pagos."))
        // The disconnection notice is posted as notification 1002 on the "avisos" channel, and the
        // stored text shows on the next screen.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1002)
        assertEquals("avisos", n.channelId)
        assertTrue(screen(open()).contains(aviso))
    }
}
