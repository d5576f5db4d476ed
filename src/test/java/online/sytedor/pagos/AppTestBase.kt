/*
 * Test host: starts the stand-in server on loopback, points the app at it, plays the phone's part
 * (keystore stand-in, a screen lock) and drives PagosActivity as a user would.
 */
package online.sytedor.pagos

import android.app.Application
import android.app.KeyguardManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.keystore.FakeAndroidKeyStore
import stubs.server.PagosServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: PagosServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startPhone() {
        server = PagosServer.start(0)
        System.setProperty("sytedor.baseUrl", server.baseUrl())
        FakeAndroidKeyStore.install()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    @After
    fun stopPhone() {
        server.stop()
        FakeAndroidKeyStore.clear()
    }

    fun open(): PagosActivity = Robolectric.buildActivity(PagosActivity::class.java).setup().get().also { settle(it) }

    // Lets the worker and the main thread run until both are quiet.
    fun settle(a: PagosActivity) {
        repeat(6) {
            a.worker.submit {}.get(20, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    fun screen(a: PagosActivity): String =
        views(a.rootScroll).filterIsInstance<TextView>().filter { it !is EditText }.joinToString("\n") { it.text }

    fun tap(a: PagosActivity, label: String) {
        views(a.rootScroll).first { it is TextView && it.text.toString() == label }.performClick()
        settle(a)
    }

    fun type(a: PagosActivity, hint: String, text: String) {
        (views(a.rootScroll).first { it is EditText && it.hint == hint } as EditText).setText(text)
    }

    fun lastCode(): String = server.buzon().last { it.startsWith("CODIGO") }.split(" ").last()

    // Links the phone by the owner's code, as a new user does.
    fun link(correo: String = "dueno@tienda.example"): PagosActivity {
        val a = open()
        type(a, "Correo del dueño", correo)
        tap(a, "Mandar código")
        type(a, "Código de 6 dígitos", lastCode())
        settle(a)
        return a
    }
}
