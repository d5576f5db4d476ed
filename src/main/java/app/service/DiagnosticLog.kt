/*
 * Makes the payments service follow the stored choices: it runs while detect mode (modoDetecta) is
 * on and detection is not paused (detectando), and is stopped otherwise.
 */
package app.service

import android.content.Context
import android.content.Intent
import online.sytedor.pagos.ServicioPagos
import service.ServiceLauncher

object DiagnosticLog {

    @JvmStatic
    fun update(context: Context) {
        if (ServiceLauncher.detecting(context)) {
            // A running service is left alone, so a call from the service itself starts nothing.
            if (!ServicioPagos.active) ServiceLauncher.start(context)
        } else {
            context.stopService(Intent(context, ServicioPagos::class.java))
        }
    }
}
