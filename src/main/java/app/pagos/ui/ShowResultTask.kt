/*
 * Main-thread end of renaming this phone: frees the save guard, then shows the new name or the
 * error, and redraws.
 */
package app.pagos.ui

import app.state.AppState
import kotlin.jvm.internal.Ref
import online.sytedor.pagos.PagosActivity

class ShowResultTask(
    private val saving: Ref.BooleanRef,
    private val activity: PagosActivity,
    private val error: String?,
    private val store: AppState,
    private val name: String,
) : Runnable {

    override fun run() {
        saving.element = false
        if (activity.isFinishing) return
        if (error != null) {
            activity.showToast(error)
        } else {
            store.preferences.edit().putBoolean("nombreElegido", true).apply()
            activity.showToast("Este celular ahora se llama $name.")
        }
        activity.refreshScreen()
    }
}
