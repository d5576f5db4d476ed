/*
 * The launcher activity and the app's one screen, built in code. refreshScreen draws what fits the
 * stored state: the link form for an unlinked phone; for a linked one, its status, the setup
 * guide, the business banks and accounts, the split among companies, the phones of the account,
 * the switches, today's payments and the wipe. Every control runs one of the app's action
 * classes; network work goes to worker and its results come back through mainHandler.
 */
package online.sytedor.pagos

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import app.notification.AccountType
import app.notification.Banco
import app.notification.CheckResult
import app.notification.EstadoGuia
import app.notification.Formatting
import app.notification.SetupPermission
import app.pagos.device.DeviceUtils
import app.pagos.ui.ActionClickListener
import app.pagos.ui.ActivityAction
import app.pagos.ui.AddAccountAction
import app.pagos.ui.BankComparator
import app.pagos.ui.BindAction
import app.pagos.ui.CellPhone
import app.pagos.ui.DialogActionListener
import app.pagos.ui.DialogActions
import app.pagos.ui.ErrorOutcome
import app.pagos.ui.FillTextClickListener
import app.pagos.ui.LayoutFadeRunnable
import app.pagos.ui.LeerAvisosAction
import app.pagos.ui.NotificationPermissionAction
import app.pagos.ui.PagosAction
import app.pagos.ui.PagosClickListener
import app.pagos.ui.PagosSync
import app.pagos.ui.PagosTask2
import app.pagos.ui.PaymentTexts
import app.pagos.ui.PhoneTextWatcher
import app.pagos.ui.ReadNoticesAction
import app.pagos.ui.SendCodeAction
import app.pagos.ui.ShowOutcome
import app.pagos.ui.ShowPaymentsAction
import app.pagos.ui.StepItem
import app.pagos.ui.SystemStateProvider
import app.pagos.ui.ToggleAccountListener
import app.pagos.ui.VoiceToggleListener
import app.state.AppState
import app.state.ListenerStatus
import app.sytedor.AppInfo
import app.sytedor.BiometricAuthCallback
import app.sytedor.SecureStorage
import app.util.AlertBuilder
import org.json.JSONObject
import p1.BiometricPromptState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/**
 * Holds the screen's state in plain fields that the action classes read and set. Every change is
 * shown by calling refreshScreen, which rebuilds the screen from these fields and the stored
 * preferences.
 */
class PagosActivity : Activity() {

    /**
     * Bound to the main looper, so work posted here from the worker thread can touch views.
     * ShowOutcome in startLinkWithEmail goes back through it.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so network tasks queued from different controls run one at a time, in the
     * order they were queued.
     */
    @JvmField val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * When run, it queues tasks.PagosTask kind 12 on worker and hands the task this same runnable
     * through pendingRunnableRef. onDestroy removes any post of it still waiting on mainHandler.
     */
    @JvmField val pendingRunnable = Runnable { worker.execute(tasks.PagosTask(this, 12, pendingRunnableRef())) }
    /**
     * Set in onCreate. refreshScreen checks isInitialized first, so a call that comes earlier
     * draws nothing instead of throwing.
     */
    lateinit var rootScroll: ScrollView
    @JvmField var email = ""
    /**
     * Set by both link starters before their work is queued. A second tap returns early while this
     * is true, so two link requests cannot run together.
     */
    @JvmField var connecting = false
    /**
     * True for the Google link and false for the email-code link. It is set before connecting in
     * both starters.
     */
    @JvmField var needsAuth = false
    /**
     * Makes banks() draw the checklist even when banks are already classified.
     */
    @JvmField var pickingBanks = false
    /**
     * Makes linkedScreen stop after the status block and draw phonesPage instead of the main
     * sections.
     */
    @JvmField var inSubpage = false
    @JvmField var syncing = false
    @JvmField var paused = false
    /**
     * Forces the company split to show even when the stored company list would not call for it.
     */
    @JvmField var offline = false
    /**
     * Raised just before a settings screen is launched, so onResume knows to redraw. It is lowered
     * on failure and after a permission result.
     */
    @JvmField var openedSettings = false
    @JvmField var retries = 0
    /**
     * Null means the phones list has not arrived. phonesPage then shows "Cargando…" and casts any
     * list it gets to CellPhone.
     */
    @JvmField var devices: List<Any>? = null

    /**
     * One shared flag object handed to BindAction by the name-save button, so it survives across
     * redraws.
     */
    private val nameSaving = Ref.BooleanRef()

    // The phones list is asked for once a visit to the phones page, so a failed fetch does not
    // start another with its own redraw.
    private var phonesAsked = false

    private fun pendingRunnableRef(): Runnable = pendingRunnable

    /**
     * The only place rootScroll is created. Everything else the screen shows is added under it by
     * refreshScreen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootScroll = ScrollView(this)
        setContentView(rootScroll)
        // Reads "detectando" with a default of true, so a fresh install starts not paused.
        paused = !AppState(this).preferences.getBoolean("detectando", true)
        // Runs after setContentView, so any refreshScreen this action leads to finds rootScroll
        // ready.
        ActivityAction(this, 3).invoke()
    }

    override fun onResume() {
        super.onResume()
        // Coming back from a settings screen reads the steps again.
        if (openedSettings) {
            // Cleared before the redraw, so a later resume that did not come from settings leaves
            // the screen as it is.
            openedSettings = false
            refreshScreen()
        }
    }

    override fun onDestroy() {
        // Drops a pendingRunnable still waiting on the main thread, so it cannot queue more work
        // on worker after the activity is gone.
        mainHandler.removeCallbacks(pendingRunnable)
        super.onDestroy()
    }

    /**
     * Throws away the whole view tree and builds it again. Anything not kept in a field or in
     * preferences is lost on each call, such as typed text or unsaved ticks.
     */
    fun refreshScreen() {
        if (!::rootScroll.isInitialized) return
        val scroll = rootScroll
        val store = AppState(this)
        val prefs = store.preferences
        val palette = PaymentTexts.defaultMode
        val col = LinearLayout(this)
        col.orientation = LinearLayout.VERTICAL
        col.setPadding(32, 32, 32, 32)
        col.setBackgroundColor(palette.fondo)
        // ScrollView takes a single child, so the old column must go before the new one is added.
        scroll.removeAllViews()
        scroll.addView(col)

        text(col, "Sytedor Pagos", 22f).setOnClickListener(PagosClickListener(this, 1))
        val minima = getSharedPreferences("sytedor_version", 0).getString("minima", null)
        // The warning appears only when a minimum was stored under "minima" and
        // Formatting.isVersionBelow reports AppInfo.versionName below it.
        if (minima != null && Formatting.isVersionBelow(AppInfo.versionName, minima)) {
            text(col, "Actualiza la app: esta versión (${AppInfo.versionName}) ya no sirve, se necesita la $minima.").setTextColor(palette.error)
        }
        prefs.getString("avisoDesconexion", null)?.let { text(col, it).setTextColor(palette.error) }

        // A phone counts as linked when SecureStorage holds "dispositivo". This is the same key
        // LectorAvisos checks before queueing a notice.
        if (store.secure.load("dispositivo") == null) linkForm(col, store) else linkedScreen(col, store)

        text(col, "Política de privacidad").setOnClickListener(PagosClickListener(this, 2))
    }

    /**
     * Draws the unlinked form. A stored "solicitud" replaces the whole form with the waiting view
     * until the request is dropped.
     */
    private fun linkForm(col: LinearLayout, store: AppState) {
        val prefs = store.preferences
        text(col, "Conecta este celular a la cuenta del negocio con el correo del dueño.")
        // "solicitud" is written by keepRequest when the server asks for the owner's approval.
        if (prefs.getString("solicitud", null) != null) {
            text(col, "Le mandamos un correo al dueño para aprobar este celular. Esperando su respuesta…")
            button(col, "Revisar ahora", ActivityAction(this, 9))
            button(col, "Dejar de esperar", PagosAction(this, store, 4))
            return
        }
        prefs.getString("errorConexion", null)?.let { text(col, it).setTextColor(PaymentTexts.defaultMode.error) }
        if (connecting) text(col, "Conectando…")
        val correo = field(col, "Correo del dueño", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT)
        // The email saved with the last code request can be tapped to fill the field.
        val guardado = prefs.getString("correoCodigo", null)
        if (guardado != null) {
            text(col, "Usar $guardado").setOnClickListener(FillTextClickListener(correo, guardado))
        }
        button(col, "Mandar código", SendCodeAction(this, correo, 0))
        val codigo = field(col, "Código de 6 dígitos", InputType.TYPE_CLASS_NUMBER)
        codigo.addTextChangedListener(PhoneTextWatcher(this, true))
        button(col, "Conectar este celular", SendCodeAction(this, codigo, 1))
        button(col, "Conectar con Google", ActivityAction(this, 0))
        // "Empezar de nuevo" appears only while a code request is on file. startLinkWithEmail
        // needs both "tramiteCodigo" and "correoCodigo".
        if (prefs.getString("tramiteCodigo", null) != null) {
            button(col, "Empezar de nuevo", PagosAction(this, store, 0))
        }
    }

    private fun linkedScreen(col: LinearLayout, store: AppState) {
        val prefs = store.preferences
        val palette = PaymentTexts.defaultMode
        val estado = LinearLayout(this)
        estado.orientation = LinearLayout.VERTICAL
        estado.setBackgroundColor(palette.primario)
        col.addView(estado)
        val nombre = prefs.getString("nombre", null) ?: "Este celular"
        text(estado, "$nombre · celular de pagos de ${prefs.getString("empresa", null) ?: "tu negocio"}")
        text(estado, if (paused) "En pausa: no está detectando pagos." else "Detectando pagos.")
        if (syncing) text(estado, "Sincronizando…")
        prefs.getString("enPruebaHasta", null)?.let { text(estado, "En prueba hasta $it.") }
        // The status block is drawn on every path, including the phones page.
        estado.post(LayoutFadeRunnable(estado, 0))

        // The phones page returns here, so the guide, banks and settings are not built under it.
        if (inSubpage) {
            phonesPage(col, store)
            return
        }
        // Reset on every main-screen draw, so the next visit to the phones page asks for the list
        // again.
        phonesAsked = false
        // With two stored companies and "empresasElegidas" unset, the split is shown. With one
        // company it shows only while offline is set.
        if (offline || (PagosSync.readEmpresas(this).size > 1 && !prefs.getBoolean("empresasElegidas", false))) {
            companies(col, store)
        }
        guide(col, store)
        banks(col, store)

        text(col, "Ajustes", 18f)
        val detecta = Switch(this)
        detecta.text = "Detectar los pagos del banco"
        // isChecked is set before the listener is attached, so loading the stored value does not
        // fire VoiceToggleListener.
        detecta.isChecked = prefs.getBoolean("modoDetecta", true)
        detecta.setOnCheckedChangeListener { _, on -> VoiceToggleListener(store, this, 0).invoke(on) }
        col.addView(detecta)
        val voz = Switch(this)
        voz.text = "Decir los pagos en voz alta"
        voz.isChecked = prefs.getBoolean("vozAlta", false)
        voz.setOnCheckedChangeListener { _, on -> VoiceToggleListener(store, this, 1).invoke(on) }
        col.addView(voz)

        button(col, "Pagos de hoy", ActivityAction(this, 6))
        button(col, "Sincronizar", ActivityAction(this, 7))
        button(col, "Celulares de la cuenta", ActivityAction(this, 4))
        button(col, "Borrar los datos de este celular") { confirmWipe() }
    }

    /**
     * Checks each setup step live on every redraw and stores which ones are still missing. Tapping
     * a step row calls back into onStepTapped through the step actions.
     */
    private fun guide(col: LinearLayout, store: AppState) {
        val prefs = store.preferences
        val pasos = ArrayList<Pair<SetupPermission, CheckResult>>()
        pasos += SetupPermission.LEER_AVISOS to ok(ListenerStatus.query(this))
        pasos += SetupPermission.NOTIFICACIONES to ok(SystemStateProvider(this, 2).invoke() == true)
        pasos += SetupPermission.BATERIA to ok(SystemStateProvider(this, 3).invoke() == true)
        // The restricted-settings step is added only on API 33 and up, and only once
        // "intentoLeerAvisos" is set. It uses the same ListenerStatus check, so it turns to listo
        // together with LEER_AVISOS.
        if (Build.VERSION.SDK_INT >= 33 && prefs.getBoolean("intentoLeerAvisos", false)) {
            pasos += SetupPermission.AJUSTES_RESTRINGIDOS to ok(ListenerStatus.query(this))
        }
        if (Formatting.isOemBrandListed(Build.MANUFACTURER ?: "", Build.BRAND ?: "")) {
            // This step counts as listo only when SystemStateProvider kind 4 returns exactly 0.
            pasos += SetupPermission.AUTOINICIO_XIAOMI to ok(SystemStateProvider(this, 4).invoke() == 0)
        }
        val guia = EstadoGuia(pasos)
        val faltan = guia.missingSteps
        prefs.edit().putString("ultimosFaltan", faltan.joinToString(",") { it.key })
            .putBoolean("todoListo", faltan.isEmpty()).apply()
        text(col, if (faltan.isEmpty()) "Todo listo para detectar pagos." else "Faltan ${faltan.size} pasos:", 18f)
        val filas = pasos.map { StepItem("paso", it.first, it.second != CheckResult.FALTA) } +
            StepItem(null, store.getClassifiedBanks().isNotEmpty())
        for (fila in filas) {
            val paso = fila.paso ?: continue
            // LEER_AVISOS and AJUSTES_RESTRINGIDOS get their own actions. Every other step goes
            // through ShowPaymentsAction with its row's ok value.
            val accion: () -> Any? = when (paso) {
                SetupPermission.LEER_AVISOS -> LeerAvisosAction(this, fila.ok, 0)
                SetupPermission.AJUSTES_RESTRINGIDOS -> PagosAction(this, store, 5)
                else -> ShowPaymentsAction(this, paso, fila.ok, 0)
            }
            // The label comes from guia.stepFor, not from fila.ok, so both read the same checks
            // for each step.
            button(col, paso.titulo + ": " + (if (guia.stepFor(paso) == CheckResult.FALTA) "falta" else "listo"), accion)
            if (paso == SetupPermission.AJUSTES_RESTRINGIDOS) {
                button(col, "Abrir la información de la app", ActivityAction(this, 5))
            }
        }
    }

    private fun ok(value: Boolean) = if (value) CheckResult.OK else CheckResult.FALTA

    /**
     * Shows either the bank picker or the saved classification with its accounts.
     */
    private fun banks(col: LinearLayout, store: AppState) {
        val installed = installedBanks()
        val classified = store.getClassifiedBanks()
        text(col, "Bancos del negocio", 18f)
        if (pickingBanks || classified.isEmpty()) {
            if (installed.isEmpty()) text(col, "No encontramos apps de bancos en este celular.")
            // Boxes start unticked and this set starts empty. Saving therefore stores only the
            // banks ticked since this draw. LinkedHashSet keeps tap order and drops repeats.
            val negocio = LinkedHashSet<String>()
            for (bank in installed) {
                val check = CheckBox(this)
                check.text = bank.nombre
                check.setOnCheckedChangeListener { _, on -> if (on) negocio.add(bank.paquete) else negocio.remove(bank.paquete) }
                col.addView(check)
            }
            button(col, "Guardar bancos del negocio", BindAction(negocio, installed, store, this))
            // Cancel appears only when there is a saved classification to go back to.
            if (classified.isNotEmpty()) button(col, "Cancelar", ActivityAction(this, 1))
            return
        }
        // Only banks both installed and classified are listed. A classified bank whose app is gone
        // does not show here.
        for (bank in installed.filter { it.paquete in classified }) {
            val tipo = store.typeOf(bank.paquete)
            text(col, bank.nombre + ": " + if (tipo == AccountType.NEGOCIO) "del negocio" else "personal")
            button(col, "Es del negocio", AddAccountAction(store, bank, this, 0))
            button(col, "Es personal", AddAccountAction(store, bank, this, 1))
            button(col, "Quitar", BindAction(store, classified, bank.paquete, this))
        }
        val cuentas = store.getBusinessAccounts()
        // Accounts appear after an ellipsis, as endings of the stored values.
        if (cuentas.isNotEmpty()) text(col, "Cuentas del negocio: " + cuentas.joinToString(", ") { "…$it" })
        button(col, "Agregar cuenta del negocio", AddAccountAction(this, store, cuentas))
        val elegir = Button(this)
        elegir.text = "Elegir bancos"
        elegir.setOnClickListener(PagosClickListener(this, 0))
        col.addView(elegir)
    }

    /**
     * Builds the company split. Each company has its own set of the business banks, changed by
     * ticking boxes and saved through tasks.PagosTask kind 9.
     */
    private fun companies(col: LinearLayout, store: AppState) {
        val empresas = PagosSync.readEmpresas(this)
        val negocio = PagosSync.getNegocioPackages(this)
        // Only banks both installed here and marked as business packages can be given to a
        // company.
        val banks = installedBanks().filter { it.paquete in negocio }
        val reparto = LinkedHashMap<String, Set<String>>()
        val guardado = PagosSync.readReparto(this)
        // Each company starts from a copy of its saved set. Ticks change the copy, and a company
        // with nothing saved starts empty.
        for (e in empresas) reparto[e.id] = LinkedHashSet(guardado?.get(e.id) ?: emptySet())
        text(col, "¿Qué empresa recibe los pagos de cada banco?", 18f)
        val save = Ref.ObjectRef<Button>()
        // check gets the save ref while it is still empty. The button is put into it at 462, and
        // check runs once at 463, after the button exists.
        val check = BindAction(save, empresas, negocio, reparto, 3)
        for (e in empresas) {
            // A company that cannot receive payments shows its reason, or "no disponible" when the
            // server gave none.
            text(col, e.nombre + if (e.puede) "" else " (${e.motivo ?: "no disponible"})")
            for (bank in banks) {
                val box = CheckBox(this)
                box.text = bank.nombre
                box.isChecked = bank.paquete in reparto[e.id].orEmpty()
                val toggle = ToggleAccountListener(reparto, e, bank, check)
                box.setOnCheckedChangeListener { _, on -> toggle.invoke(on) }
                col.addView(box)
            }
        }
        save.element = button(col, "Guardar empresas") { worker.execute(tasks.PagosTask(this, 9, reparto)) }
        check.invoke()
    }

    /**
     * Draws the phones page: the name of this phone, pause or resume, and the account's phones
     * once devices has been filled.
     */
    private fun phonesPage(col: LinearLayout, store: AppState) {
        text(col, "Celulares de la cuenta", 18f)
        val nombre = field(col, "Nombre de este celular", InputType.TYPE_CLASS_TEXT)
        nombre.setText(store.preferences.getString("nombre", null) ?: "")
        button(col, "Guardar nombre", BindAction(nombre, this, nameSaving, store, 0))
        button(col, "Ver este celular", PagosAction(this, store, 3))
        if (paused) button(col, "Seguir detectando", PagosAction(this, store, 1))
        else button(col, "Pausar", PagosAction(store, this, 2))
        val lista = devices
        if (lista == null) {
            text(col, "Cargando…")
            // Asked once per visit. A fetch that leaves devices null shows "Cargando…" without
            // queueing another.
            if (!phonesAsked) worker.execute(app.pagos.ui.PagosTask(this, 8))
            phonesAsked = true
        } else {
            @Suppress("UNCHECKED_CAST")
            for (phone in (lista as List<CellPhone>).sortedWith(BankComparator())) {
                // Last-signal times are formatted with the pattern "d MMM h:mm a" in LOCALE_CO. A
                // phone with no signal gets no suffix.
                val senal = phone.lastSignal?.let { " · visto " + SimpleDateFormat("d MMM h:mm a", LOCALE_CO).format(Date(it)) } ?: ""
                val fila = text(col, (if (phone.green) "● " else "○ ") + phone.name + " · " + phone.brand + senal +
                    if (phone.isCurrent) " (este)" else "")
                fila.setOnClickListener { showDisclosure(phone) }
            }
        }
        button(col, "Actualizar", ActivityAction(this, 10))
        button(col, "Volver", ActivityAction(this, 2))
    }

    // The bank apps of the catalogue that are installed here, with a matching certificate when
    // the catalogue lists any.
    fun installedBanks(): ArrayList<Banco> {
        val json = resources.openRawResource(R.raw.bancos).bufferedReader().use { it.readText() }
        val catalogo = org.json.JSONArray(json)
        val found = ArrayList<Banco>()
        for (i in 0 until catalogo.length()) {
            val o = catalogo.getJSONObject(i)
            // mapNotNull drops every signature entry that normalizeHash turns into null.
            val firmas = o.getJSONArray("firmas").let { a -> (0 until a.length()).mapNotNull { Formatting.normalizeHash(a.getString(it)) } }
            val banco = Banco(o.getString("paquete"), firmas, o.getString("nombre"))
            val info = try {
                packageManager.getPackageInfo(banco.paquete, PackageManager.GET_SIGNING_CERTIFICATES)
            } catch (e: PackageManager.NameNotFoundException) {
                // A listed bank that is not installed is skipped instead of failing the whole
                // scan.
                continue
            }
            // Each signer certificate becomes lowercase hex of its SHA-256 digest. A catalogue
            // hash can match only if normalizeHash produces that same form.
            val certs = info.signingInfo?.apkContentsSigners.orEmpty().map { sig ->
                java.security.MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
            }
            // An empty signature list accepts any install of the package. Otherwise at least one
            // signer must match. With one listed hash and an app signed by another key, the bank
            // is left out.
            if (firmas.isEmpty() || certs.any { it in firmas }) found.add(banco)
        }
        return found
    }

    fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * onAccept reaches the Acepto button through DialogActions.
     */
    fun showDisclosure(onAccept: () -> Unit) {
        AlertBuilder(this)
            .setTitle("Leer los avisos de los bancos")
            .setMessage(PaymentTexts.disclosures.joinToString("\n\n"))
            .setPositiveButton("Acepto", DialogActions(this, onAccept))
            .setNegativeButton("Ahora no", DialogActionListener(1, this))
            .show()
    }

    /**
     * Desconectar queues tasks.PagosTask kind 10 for this phone on worker. Cerrar has no listener
     * and only closes the dialog.
     */
    fun showDisclosure(phone: CellPhone) {
        val senal = phone.lastSignal?.let { "\nÚltima señal: " + SimpleDateFormat("d MMM, h:mm a", LOCALE_CO).format(Date(it)) } ?: ""
        AlertBuilder(this)
            .setTitle(phone.name)
            .setMessage(phone.brand + senal)
            .setPositiveButton("Desconectar") { _, _ -> worker.execute(tasks.PagosTask(this, 10, phone)) }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    fun openSettingsFor(paso: SetupPermission) {
        val pkg = Uri.parse("package:$packageName")
        // This when has no else, so it compiles only while it names every SetupPermission. A new
        // step needs a branch here.
        val intent = when (paso) {
            SetupPermission.LEER_AVISOS -> Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            SetupPermission.NOTIFICACIONES -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            // The battery request intent needs the app's own package URI to name which app to
            // exempt.
            SetupPermission.BATERIA -> Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg)
            SetupPermission.AUTOINICIO_XIAOMI -> Intent().setComponent(
                ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
            SetupPermission.AJUSTES_RESTRINGIDOS -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)
        }
        openedSettings = true
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // A screen missing on this phone throws, for example the autostart activity on other
            // brands. The flag is lowered so onResume does not redraw for nothing.
            openedSettings = false
            showToast("No se pudo abrir ese ajuste en este celular.")
        }
    }

    fun onStepTapped(paso: SetupPermission, enabled: Boolean) {
        // A step already done does nothing when tapped.
        if (enabled) return
        val store = AppState(this)
        when (paso) {
            // Before the first acceptance, LEER_AVISOS goes through ReadNoticesAction's other
            // constructor. Once "aceptoDivulgacion" is set, kind 2 is used.
            SetupPermission.LEER_AVISOS ->
                if (store.preferences.getBoolean("aceptoDivulgacion", false)) ReadNoticesAction(store, this, paso, 2).invoke()
                else ReadNoticesAction(this, store, paso).invoke()
            SetupPermission.NOTIFICACIONES -> NotificationPermissionAction(this, paso, 0).invoke()
            else -> openSettingsFor(paso)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Cleared because this method ends with its own redraw.
        openedSettings = false
        // firstOrNull is null for an empty result, which also differs from PERMISSION_GRANTED, so
        // a cancelled request shows the dialog too.
        if (requestCode == 7 && grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            AlertBuilder(this)
                .setTitle("Notificaciones")
                .setMessage("Sin notificaciones no verás los pagos que lleguen.")
                .setPositiveButton("Abrir ajustes", DialogActionListener(2, NotificationPermissionAction(this, SetupPermission.NOTIFICACIONES, 1)))
                .setNegativeButton("Ahora no", DialogActionListener(1, this))
                .show()
        }
        refreshScreen()
    }

    fun startLinkWithEmail(codigo: String) {
        val prefs = getSharedPreferences("sytedor_pagos", 0)
        val tramite = prefs.getString("tramiteCodigo", null)
        val correo = prefs.getString("correoCodigo", null)
        // The guard comes after the reads, so a second tap while connecting returns without a
        // toast.
        if (connecting) return
        if (tramite == null || correo == null) {
            showToast("Primero pide el código al correo del dueño.")
            return
        }
        needsAuth = false
        // connecting is set before the redraw, so the form shows "Conectando…" at once.
        connecting = true
        refreshScreen()
        worker.execute {
            // The code is trimmed before sending. keepRequest is handed over as the callback that
            // stores a pending approval.
            val result = DeviceUtils.connectDevice(
                this, "", "/api/pagos/dispositivo/conectar", "No se pudo conectar",
                { it.put("correo", correo).put("tramite", tramite).put("codigo", codigo.trim()) }, ::keepRequest, null,
            )
            // connectDevice runs on worker, so its result is posted to the main thread before any
            // view is touched.
            mainHandler.post(ShowOutcome(this, result, 0))
        }
    }

    fun startLinkWithGoogle() {
        if (connecting) return
        needsAuth = true
        connecting = true
        refreshScreen()
        worker.execute(PagosTask2(this, null, 0))
    }

    // A reply that asks for the owner's approval keeps its request, expiry and session for the poll.
    fun keepRequest(code: Int, data: JSONObject?) {
        // Returns without writing anything when data is null or "solicitud" is missing or empty. A
        // missing "expira" is stored as 0.
        val solicitud = data?.optString("solicitud")?.takeIf { it.isNotEmpty() } ?: return
        getSharedPreferences("sytedor_pagos", 0).edit()
            .putString("solicitud", solicitud)
            .putLong("solicitudExpira", data.optLong("expira"))
            .apply()
        SecureStorage(this).save("sesion_pagos", data.optString("sesion"))
    }

    // Wiping asks first for the device's own confirmation (fingerprint, PIN or pattern).
    private fun confirmWipe() {
        // BiometricPromptState.inProgress is a shared flag, set here so repeated taps cannot open
        // a second prompt.
        if (BiometricPromptState.inProgress) return
        BiometricPromptState.inProgress = true
        // On success the callback runs ActivityAction kind 8. Error text is shown as a toast.
        val callback = BiometricAuthCallback(ActivityAction(this, 8)) { showToast(it) }
        // Allowing DEVICE_CREDENTIAL lets the phone's PIN or pattern stand in for a fingerprint.
        // The platform prompt then takes no negative button.
        BiometricPrompt.Builder(this)
            .setTitle("Confirma que eres tú")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            .build()
            .authenticate(CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    callback.onAuthenticationError(errString)
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // The library's result has no public constructor; the callback only needs one.
                    callback.onAuthenticationSucceeded(androidx.biometric.BiometricPrompt.AuthenticationResult::class.java
                        .getDeclaredConstructor(androidx.biometric.BiometricPrompt.CryptoObject::class.java, Int::class.java)
                        .apply { isAccessible = true }.newInstance(null, 2))
                }
            })
    }

    /**
     * The default size is 15. The view is returned so callers can add a listener or another
     * colour.
     */
    private fun text(parent: LinearLayout, value: String, size: Float = 15f): TextView {
        val view = TextView(this)
        view.text = value
        view.textSize = size
        view.setTextColor(PaymentTexts.defaultMode.texto)
        view.setPadding(0, 12, 0, 12)
        parent.addView(view)
        return view
    }

    private fun field(parent: LinearLayout, hint: String, type: Int): EditText {
        val view = EditText(this)
        view.hint = hint
        view.inputType = type
        parent.addView(view)
        return view
    }

    /**
     * Actions are typed () -> Any? so both action objects and plain lambdas such as the wipe fit.
     * Each is cast for ActionClickListener.
     */
    private fun button(parent: LinearLayout, label: String, action: () -> Any?): Button {
        val view = Button(this)
        view.text = label
        @Suppress("UNCHECKED_CAST")
        view.setOnClickListener(ActionClickListener(action as () -> Any, 0))
        parent.addView(view)
        return view
    }

    companion object {
        /**
         * Spanish as written in Colombia, used by both phone date formats.
         */
        @JvmField
        val LOCALE_CO: Locale = Locale("es", "CO")
    }
}
