/*
 * The business banks' notices read by LectorAvisos, queued, sent signed and shown among
 * today's payments.
 */
package online.sytedor.pagos

import android.app.Notification
import android.app.NotificationManager
import android.os.Process
import android.service.notification.StatusBarNotification
import app.notification.AccountType
import android.os.Looper
import android.speech.tts.TextToSpeech
import app.pagos.ui.NoticeQueue
import app.pagos.ui.Speaker
import app.state.AppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Drives LectorAvisos under Robolectric and checks where each notice ends up. A posted notice is
 * either dropped, kept in the queue file when sending fails, or sent and then listed in the "Pagos
 * de hoy" dialog. chooseBanks records which banks count in AppState. post hands one
 * StatusBarNotification to a fresh service and waits on LectorAvisos.executor. The checks that
 * follow read the queue file, the shown notifications, the dialog and the text-to-speech shadow.
 */
class NoticesTest : AppTestBase() {

    /**
     * Used both as the posting package and as the bank classified as business, so the dialog line
     * ends with it.
     */
    private val nequi = "com.nequi.MobileApp"

    /**
     * setOfNotNull drops a null personal bank, so with one argument only the business bank is
     * classified.
     */
    private fun chooseBanks(negocio: String, personal: String? = null) {
        val store = AppState(app)
        store.setClassifiedBanks(setOfNotNull(negocio, personal))
        store.setBankType(negocio, AccountType.NEGOCIO)
        personal?.let { store.setBankType(it, AccountType.PERSONAL) }
    }

    /**
     * ++ids gives each post a new id starting at 1, so two notices from the same package are
     * distinct notifications.
     */
    private var ids = 0

    private fun post(pkg: String, titulo: String, texto: String) {
        val n = Notification.Builder(app, "x").setContentTitle(titulo).setContentText(texto).build()
        val sbn = StatusBarNotification(pkg, pkg, ++ids, null, 1, 1, n, Process.myUserHandle(), null, System.currentTimeMillis())
        // Each post builds and creates a new service and calls onNotificationPosted directly, as
        // the system would.
        Robolectric.buildService(LectorAvisos::class.java).create().get().onNotificationPosted(sbn)
        // Waits up to 20 seconds for an empty task submitted behind the notice's work; the
        // assertions after post rely on that work having finished.
        LectorAvisos.executor.submit {}.get(20, TimeUnit.SECONDS)
    }

    private fun queue() = File(app.noBackupFilesDir, "cola-avisos.bin")

    @Test
    fun aBusinessBankNoticeShowsAmongTodaysPayments() {
        val a = link()
        chooseBanks(nequi)
        post(nequi, "Nequi", "Marta Pérez te envió $189.900 a tu cuenta *1234")
        // No queue file means nothing is waiting to be sent.
        assertTrue(!queue().exists())
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(shown.any { it.extras.getString(Notification.EXTRA_TITLE) == "Pago confirmado" })
        tap(a, "Pagos de hoy")
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Pagos de hoy", dialog.title)
        assertTrue(dialog.message.toString(), dialog.message.contains("$189.900 · Marta Pérez · $nequi"))
    }

    @Test
    fun otherNoticesAreDroppedAndAFailedSendWaitsForTheNextFlush() {
        val a = link()
        chooseBanks(nequi, personal = "com.todo1.mobile")
        app.getSharedPreferences("sytedor_pagos", 0).edit().putBoolean("vozAlta", true).apply()
        // None of these three notices is kept: the personal bank, an unclassified app, and a
        // notice posted while "detectando" is false. The two-line dialog at the end shows none of
        // them was counted.
        post("com.todo1.mobile", "Bancolombia", "Recibiste $50.000 en tu cuenta *9876")
        post("com.whatsapp", "Juan", "Te mandé $20.000")
        app.getSharedPreferences("sytedor_pagos", 0).edit().putBoolean("detectando", false).apply()
        post(nequi, "Nequi", "Recibiste $7.000 en pausa")
        assertTrue(!queue().exists())
        app.getSharedPreferences("sytedor_pagos", 0).edit().putBoolean("detectando", true).apply()

        val url = server.baseUrl()
        // Sends go to a path under the test server, and the next notice is kept in the queue
        // instead.
        System.setProperty("sytedor.baseUrl", "$url/fuera")
        post(nequi, " Nequi ", "Marta  Pérez\n te envió $189.900\u0007 a tu cuenta de ahorros terminada en 4321")
        val kept = NoticeQueue(app).read().single()
        assertEquals("Nequi", kept.getString("titulo"))
        assertEquals("Marta Pérez te envió $189.900 a tu cuenta de ahorros terminada en 4321", kept.getString("texto"))
        assertEquals("[\"4321\"]", kept.getJSONArray("cuentas").toString())

        System.setProperty("sytedor.baseUrl", url)
        // With the base URL restored, this post also sends the kept notice, so the queue file is
        // gone.
        post(nequi, "Nequi", "Pedro Gómez te envió $5.000")
        assertTrue(!queue().exists())
        shadowOf(Looper.getMainLooper()).idle()
        val tts = shadowOf(Speaker.tts)
        // If the engine has not reported readiness, init success is fired by hand. The spoken line
        // relies on "vozAlta" set earlier.
        if (!Speaker.ready) tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(tts.spokenTextList.toString(), tts.spokenTextList.contains("pago confirmado: Pago de $5.000 de Pedro Gómez."))
        tap(a, "Pagos de hoy")
        val pagos = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // Two lines: Marta's kept notice went out with Pedro's.
        assertEquals(pagos, 2, pagos.lines().size)
        assertTrue(pagos.contains("Marta Pérez") && pagos.contains("Pedro Gómez"))
    }
}
