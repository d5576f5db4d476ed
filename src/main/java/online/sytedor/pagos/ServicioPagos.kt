/*
 * The foreground service that keeps the phone detecting payments. It shows a fixed notice on the
 * "servicio-pagos" channel and hands each start to tasks.PagosTask's last kind on its heartbeat
 * thread: integrity check, listener rebind, queued notices and the five-minute heartbeat. It stops
 * itself when detection is off or paused.
 */
package online.sytedor.pagos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.pagos.ui.PagosSync
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import service.ServiceLauncher

class ServicioPagos : Service() {

    val latidos: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "servicio-pagos").apply { isDaemon = true }
    }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(
                "servicio-pagos",
                getString(R.string.canal_servicio),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Notificación fija mientras este celular detecta los pagos del banco."
                setShowBadge(false)
            }
        )
        val notification = Notification.Builder(this, "servicio-pagos")
            .setSmallIcon(R.drawable.ic_notificacion)
            .setContentTitle("Detectando pagos")
            .setOngoing(true)
            .build()
        startForeground(1001, notification)
        active = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!ServiceLauncher.detecting(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        latidos.execute(tasks.PagosTask(this, 13, this))
        return START_STICKY
    }

    override fun onDestroy() {
        synchronized(PagosSync) {
            PagosSync.latidoFuture?.cancel(false)
            PagosSync.latidoFuture = null
        }
        latidos.shutdownNow()
        active = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @JvmField
        @Volatile
        var active = false
    }
}
