/*
 * Maps a numeric mode, fixed at construction, to one payments-screen action run as a no-argument
 * function. Some modes only toggle activity fields and redraw. Others queue a PagosTask on the
 * worker, post pendingRunnable to the main handler, or build the confirmation shown before local
 * data is erased. The PagosTask mode numbers used here choose the background step that runs.
 */
package app.pagos.ui

import app.notification.SetupPermission
import app.util.AlertBuilder
import online.sytedor.pagos.PagosActivity

class ActivityAction(
    private val activity: PagosActivity,
    private val mode: Int
) : () -> Unit {

    override fun invoke() {
        when (mode) {
            0 -> {
                activity.startLinkWithGoogle()
            }
            1 -> {
                activity.pickingBanks = false
                activity.refreshScreen()
            }
            2 -> {
                activity.inSubpage = false
                activity.refreshScreen()
                activity.rootScroll.scrollTo(0, 0)
            }
            3 -> {
                // syncing is set and drawn before PagosTask mode 2, the startup sync, starts on
                // the worker.
                activity.syncing = true
                activity.refreshScreen()
                activity.worker.execute(PagosTask(activity, 2))
            }
            4 -> {
                activity.inSubpage = true
                activity.refreshScreen()
                activity.rootScroll.scrollTo(0, 0)
            }
            5 -> {
                activity.openSettingsFor(SetupPermission.AJUSTES_RESTRINGIDOS)
            }
            6 -> {
                // Mode 6 and any unknown mode both run PagosTask mode 1, which fetches today's
                // payments.
                activity.worker.execute(PagosTask(activity, 1))
            }
            7 -> {
                // PagosTask mode 3 syncs payments and reports the result through MessageTask mode
                // 4.
                activity.worker.execute(PagosTask(activity, 3))
            }
            8 -> {
                // Confirmation dialog before wiping the local data.
                val builder = AlertBuilder(activity)
                builder.setTitle("Borrar los datos de este celular")
                builder.setMessage("Se borran de este celular la llave, los pagos guardados y " +
                           "los ajustes, y deja de detectar pagos.\n\nEn Mercanto este celular " +
                           "sigue apareciendo hasta que el dueño lo desconecte desde el panel " +
                           "o con «Desconectar este celular». No se puede deshacer.")
                // Only "Borrar" gets a listener, a DialogActionListener in mode 0; "Cancelar" is
                // given null.
                builder.setPositiveButton("Borrar", DialogActionListener(0, activity))
                builder.setNegativeButton("Cancelar", null)
                builder.show()
            }
            9 -> {
                // Removing first leaves at most one queued copy of pendingRunnable, so repeated
                // taps do not stack runs.
                activity.mainHandler.removeCallbacks(activity.pendingRunnable)
                activity.mainHandler.post(activity.pendingRunnable)
            }
            10 -> {
                // PagosTask mode 5 refreshes the status in the background and then posts mode 6 to
                // redraw.
                activity.worker.execute(PagosTask(activity, 5))
            }
            else -> {
                activity.worker.execute(PagosTask(activity, 1))
            }
        }
    }
}
