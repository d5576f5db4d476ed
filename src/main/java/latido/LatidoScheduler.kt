/*
 * Runs the sending of queued notices after a delay, on one shared background thread, so runs
 * never overlap.
 */
package latido

import android.content.Context
import app.pagos.ui.PagosSync
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object LatidoScheduler {

    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "sytedor-latido").apply { isDaemon = true }
        }

    @JvmStatic
    fun schedule(context: Context, delayMs: Long) {
        val appContext = context.applicationContext
        scheduler.schedule({ PagosSync.uploader.flush(appContext) }, delayMs, TimeUnit.MILLISECONDS)
    }
}
