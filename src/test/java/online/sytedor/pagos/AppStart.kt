/*
 * The start: opens PagosActivity under Robolectric against the stand-in server, prints what the
 * screen shows and saves a picture of it to target/pantalla.png. No taps, no assertions.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package online.sytedor.pagos

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTestBase() {

    @Test
    fun start() {
        val a = open()
        println("== La pantalla muestra:\n" + views(a.rootScroll).filterIsInstance<android.widget.TextView>()
            .joinToString("\n") { if (it.text.isEmpty()) "[${it.hint}]" else it.text })
        val root = a.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2200)
        val picture = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/pantalla.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Imagen de la pantalla: " + file.absolutePath)
    }
}
