/*
 * Binds a screen control to one of four actions, run as a no-argument function. The four untyped
 * slots are cast back according to mode, so each mode's constructor must fill them as invoke
 * expects. Mode 0 saves a typed device name, mode 1 removes one bank from the selection, and mode
 * 2 classifies the installed banks as business or personal and then selects them. The fallback
 * mode enables a save button only when nothing required is missing.
 */
package app.pagos.ui

import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref
import app.notification.Banco as Bank
import app.notification.AccountType as BankKind
import app.notification.Empresa
import app.notification.Formatting
import online.sytedor.pagos.PagosActivity
import app.state.AppState
import app.core.PagosTask as SaveNameTask
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.regex.Pattern

class BindAction : () -> Unit {

    private val mode: Int
    private val primary: Any
    private val secondary: Any
    private val tertiary: Any
    private val quaternary: Any

    /**
     * The general form serves mode 0 and the fallback mode. Slot meaning depends on mode:
     * secondary is the activity in modes 0 to 2, but the list of required items in the fallback.
     */
    constructor(primary: Any, secondary: Any, tertiary: Any, quaternary: Any, mode: Int) {
        this.mode = mode
        this.primary = primary
        this.secondary = secondary
        this.tertiary = tertiary
        this.quaternary = quaternary
    }

    constructor(primary: Set<String>, tertiary: ArrayList<Bank>, store: AppState, activity: PagosActivity) {
        this.mode = 2
        this.primary = primary
        this.tertiary = tertiary
        this.quaternary = store
        this.secondary = activity
    }

    constructor(store: AppState, primary: Set<String>, tertiary: String, activity: PagosActivity) {
        this.mode = 1
        this.quaternary = store
        this.primary = primary
        this.tertiary = tertiary
        this.secondary = activity
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (mode) {
            0 -> {
                val editText = primary as EditText
                val activity = secondary as PagosActivity
                val confirmed = tertiary as Ref.BooleanRef
                val store = quaternary as AppState

                val rawText = editText.text.toString()
                val pattern = Pattern.compile("\\s+")
                // Runs of spaces, tabs or newlines become one space, then the text is trimmed and
                // cut to 40 characters; for example, "  Caja\t\n principal  " becomes "Caja
                // principal".
                val collapsed = pattern.matcher(rawText).replaceAll(" ")
                val name = collapsed.trim().take(40)

                if (name.isEmpty()) {
                    activity.showToast("Escribe un nombre.")
                } else if (!confirmed.element) {
                    // Guards against saving the name twice.
                    confirmed.element = true
                    // The flag is set before the task is queued, so a second tap meanwhile is
                    // ignored; the task receives the same Ref.
                    activity.worker.execute(SaveNameTask(activity, name, confirmed, store, 1))
                }
            }

            1 -> {
                val store = quaternary as AppState
                val selectedPackages = primary as Set<String>
                val packageName = tertiary as String
                val activity = secondary as PagosActivity

                // Set minus returns a new set. If packageName is absent, the contents stay the
                // same but are still saved and redrawn.
                val newSet = selectedPackages - packageName
                store.setClassifiedBanks(newSet)
                activity.refreshScreen()
            }

            2 -> {
                val businessPackages = primary as Set<String>
                val installedBanks = tertiary as ArrayList<Bank>
                val store = quaternary as AppState
                val activity = secondary as PagosActivity

                // An empty business set does nothing, so kinds, selection and picker all stay as
                // they were.
                if (businessPackages.isNotEmpty()) {
                    for (bank in installedBanks) {
                        val pkg = bank.paquete
                        // Every installed bank is classified, so a bank not in the business set is
                        // stored as PERSONAL.
                        val kind = if (businessPackages.contains(pkg)) BankKind.NEGOCIO else BankKind.PERSONAL
                        store.setBankType(pkg, kind)
                    }
                    val classifiedPackages = store.getClassifiedBanks()
                    val allPackages = installedBanks.map { it.paquete }
                    // store.kinds() is read after the loop has stored every kind; the selection
                    // becomes that result plus every installed bank's package name.
                    store.setClassifiedBanks(classifiedPackages + allPackages)
                    activity.pickingBanks = false
                    activity.refreshScreen()
                    // PagosTask mode 4 pushes the settings in the background after the screen is
                    // redrawn.
                    activity.worker.execute(PagosTask(activity, 4))
                }
            }

            else -> {
                // The ref may hold no button, and then nothing changes.
                val saveButton = (primary as Ref.ObjectRef<*>).element as Button?
                val businessPackages = tertiary as Set<String>
                val banksByCompany = quaternary as LinkedHashMap<String, Set<String>>
                val companies = secondary as List<Empresa>
                saveButton?.let {
                    val unmetCount = Formatting.filterUncovered(companies, businessPackages, banksByCompany).size
                    // Enabled only when Formatting.filterUncovered returns no unmet item, and disabled
                    // otherwise.
                    it.isEnabled = (unmetCount == 0)
                }
            }
        }
    }
}
