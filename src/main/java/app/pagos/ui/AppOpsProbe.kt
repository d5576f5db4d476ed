/*
 * A diagnostics probe asking the app-ops service whether this app may use restricted settings.
 * Kind 0 asks through unsafeCheckOpNoThrow, kind 1 through unsafeCheckOpRawNoThrow; both answer
 * the mode as an Int (0 allowed, 1 ignored, 2 errored, 3 default). A missing service throws,
 * which the report shows as the probe's answer.
 */
package app.pagos.ui

import android.app.AppOpsManager
import android.content.Context
import android.os.Process

class AppOpsProbe(
    private val appOps: AppOpsManager?,
    private val kind: Int,
    private val context: Context,
) : () -> Any? {

    override fun invoke(): Any? =
        when (kind) {
            0 -> appOps!!.unsafeCheckOpNoThrow(OP, Process.myUid(), context.packageName)
            else -> appOps!!.unsafeCheckOpRawNoThrow(OP, Process.myUid(), context.packageName)
        }

    private companion object {
        const val OP = "android:access_restricted_settings"
    }
}
