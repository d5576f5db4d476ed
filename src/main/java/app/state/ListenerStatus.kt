/*
 * Whether the user has let LectorAvisos read notifications, as the system lists it in the secure
 * setting enabled_notification_listeners (component names separated by ':').
 */
package app.state

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import online.sytedor.pagos.LectorAvisos

object ListenerStatus {

    @JvmStatic
    fun query(context: Context): Boolean {
        val enabled = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            ?: return false
        val lector = ComponentName(context, LectorAvisos::class.java)
        // Entries may be written in the short form ("pkg/.Class"), so each is parsed before
        // comparing.
        return enabled.split(":").any { ComponentName.unflattenFromString(it) == lector }
    }
}
