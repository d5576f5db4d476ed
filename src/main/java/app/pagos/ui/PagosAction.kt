/*
 * Runs one of several payments-screen actions as a no-argument function, and the mode given at
 * construction chooses which. Most modes change fields on the activity or values in the store's
 * preferences, then call refreshScreen so the screen redraws from the new state. Network work is
 * not run here: the fallback mode hands a MessageTask to the activity's worker.
 */
package app.pagos.ui

import app.pagos.device.DeviceUtils
import app.notification.SetupPermission
import online.sytedor.pagos.PagosActivity
import app.state.AppState

/**
 * Handles various click actions for the Pagos activity.
 */
class PagosAction : () -> Unit {

    private val mode: Int
    private val activity: PagosActivity
    private val store: AppState

    constructor(activity: PagosActivity, store: AppState, mode: Int) {
        this.mode = mode
        this.activity = activity
        this.store = store
    }

    /**
     * Stores the same fields as the other constructor; only the argument order differs.
     */
    constructor(store: AppState, activity: PagosActivity, mode: Int) {
        this.mode = mode
        this.store = store
        this.activity = activity
    }

    override fun invoke() {
        when (mode) {
            0 -> {
                // Mode 0 clears every value the linking flow keeps (pending code, pending device
                // id, connection error and typed email) before it redraws.
                store.preferences.edit().putString("tramiteCodigo", null).apply()
                DeviceUtils.replacesDeviceId = null
                store.preferences.edit().putString("errorConexion", null).apply()
                activity.email = ""
                activity.refreshScreen()
            }

            1 -> {
                activity.paused = false
                store.setFlag(true)
                activity.inSubpage = true
                activity.refreshScreen()
            }

            2 -> {
                activity.paused = true
                store.setFlag(false)
                activity.refreshScreen()
                // The redraw happens before the scroll, so the view is at the top of the new
                // layout.
                activity.rootScroll.scrollTo(0, 0)
            }

            3 -> {
                // Nothing happens when no device key is stored. Otherwise the phone is shown under
                // its saved name, or "Este celular" if it has none.
                val clave = store.secure.load("dispositivo")
                if (clave != null) {
                    val nombrePropio = store.preferences.getString("nombre", null) ?: "Este celular"
                    activity.showDisclosure(CellPhone(clave, nombrePropio, "", null, true, true))
                }
            }

            4 -> {
                // PagosTask mode 0 re-posts pendingRunnable only while "solicitud" is set, so
                // clearing it here stops that resume.
                store.preferences.edit().putString("solicitud", null).apply()
                activity.refreshScreen()
            }

            5 -> {
                // The flag is saved before the settings screen opens.
                store.preferences.edit().putBoolean("fueAInfoApp", true).apply()
                activity.openSettingsFor(SetupPermission.AJUSTES_RESTRINGIDOS)
            }

            else -> {
                // A missing "correoCodigo" falls back to an empty address. The toast appears at
                // once, while the send runs later on the worker.
                val correo = store.preferences.getString("correoCodigo", null) ?: ""
                activity.showToast("Mandando el código…")
                activity.worker.execute(PagosTask2(activity, correo, 1))
            }
        }
    }
}
