/*
 * Stand-in for androidx.core.app.AppOpsManagerCompat.Api29Impl (core 1.13.1), whose
 * getOpPackageName(Context) is package-private: the package name app ops are checked under.
 */
package q

import android.content.Context

object e_2 {

    @JvmStatic
    fun a(context: Context): String = context.opPackageName
}
