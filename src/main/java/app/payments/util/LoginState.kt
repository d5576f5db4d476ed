/*
 * Base of the linking outcomes (ErrorOutcome, CredentialOk), each carrying the text to show.
 * read() answers the diagnostics' Xiaomi autostart probe: the mode of MIUI's app op 10008 for
 * this app, or null when the system cannot tell.
 */
package app.payments.util

import android.app.AppOpsManager
import android.content.Context
import android.os.Process

abstract class LoginState(@JvmField val message: String) {

    companion object {
        @JvmStatic
        fun read(context: Context): Any? = try {
            val ops = context.getSystemService(AppOpsManager::class.java)
            AppOpsManager::class.java
                .getMethod("checkOpNoThrow", Int::class.java, Int::class.java, String::class.java)
                .invoke(ops, 10008, Process.myUid(), context.packageName)
        } catch (e: Exception) {
            null
        }
    }
}
