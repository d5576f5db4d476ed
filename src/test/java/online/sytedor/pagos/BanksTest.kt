/*
 * The business banks among the installed bank apps, the business account digits,
 * and the split of the business banks among the account's companies, as the server keeps them.
 */
package online.sytedor.pagos

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import app.notification.AccountType
import app.state.AppState
import app.sytedor.SecureStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Each test links the phone first through AppTestBase.link. Results are then read from three
 * places: the screen, AppState, and the server's copy of the phone through reflection.
 */
class BanksTest : AppTestBase() {

    private val nequi = "com.nequi.MobileApp"
    private val bancolombia = "com.todo1.mobile"
    private val store get() = AppState(app)

    /**
     * Installs bare PackageInfo entries. Only packages the app knows as banks show up, so the
     * third package never appears.
     */
    private fun install(vararg pkgs: String) = pkgs.forEach {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it })
    }

    // What the stand-in server keeps for this phone (its Celular's field).
    private fun kept(field: String): Any? {
        // Reads the server's private celulares map, keyed by the device id in SecureStorage. It
        // throws if the phone is not linked.
        val phones = server.javaClass.getDeclaredField("celulares").apply { isAccessible = true }.get(server) as Map<*, *>
        val phone = phones[SecureStorage(app).load("dispositivo")]!!
        return phone.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(phone)
    }

    private fun boxes(a: PagosActivity, label: String) =
        views(a.rootScroll).filterIsInstance<CheckBox>().filter { it.text == label }

    /**
     * n chooses among boxes with the same label, because the company split repeats each bank's
     * label once per company.
     */
    private fun tick(a: PagosActivity, label: String, n: Int = 0) = boxes(a, label)[n].performClick()

    private fun tapNth(a: PagosActivity, label: String, n: Int) {
        views(a.rootScroll).filter { it is android.widget.Button && it.text == label }[n].performClick()
        settle(a)
    }

    private fun save(a: PagosActivity) = views(a.rootScroll).first { it is android.widget.Button && it.text == "Guardar empresas" }

    // Links, then marks the given installed banks as the business's in the picker.
    private fun chosen(vararg negocio: String): PagosActivity {
        val a = link()
        // Takes the last box with each label, which is the picker's box.
        for (name in negocio) tick(a, name, boxes(a, name).size - 1)
        tap(a, "Guardar bancos del negocio")
        return a
    }

    @Test
    fun installedBanksArePickedStoredAndPushed() {
        val a = link()
        assertTrue(screen(a).contains("No encontramos apps de bancos en este celular."))
        install(nequi, bancolombia, "com.whatsapp")
        a.refreshScreen()
        assertEquals(listOf("Bancolombia", "Nequi"), views(a.rootScroll).filterIsInstance<CheckBox>().map { it.text.toString() })
        // Saving with nothing ticked classifies nothing. After one bank is ticked, both installed
        // banks are classified, the unticked one as personal, and only the business bank is sent
        // to the server under ajustes.bancos.
        tap(a, "Guardar bancos del negocio")
        assertTrue(store.getClassifiedBanks().isEmpty())
        tick(a, "Nequi")
        tap(a, "Guardar bancos del negocio")
        assertEquals(setOf(nequi, bancolombia), store.getClassifiedBanks())
        assertEquals(AccountType.NEGOCIO, store.typeOf(nequi))
        assertEquals(AccountType.PERSONAL, store.typeOf(bancolombia))
        assertTrue(screen(a).contains("Bancolombia: personal") && screen(a).contains("Nequi: del negocio"))
        assertEquals(listOf(nequi), (kept("ajustes") as Map<*, *>)["bancos"])
    }

    @Test
    fun eachBankCanBeReclassifiedRemovedOrPickedAgain() {
        install(nequi, bancolombia)
        val a = chosen("Nequi")
        // The first "Es del negocio" button belongs to the first listed bank, which was personal.
        // It becomes a business bank and the server receives both.
        tapNth(a, "Es del negocio", 0)
        assertEquals(AccountType.NEGOCIO, store.typeOf(bancolombia))
        assertEquals(setOf(bancolombia, nequi), ((kept("ajustes") as Map<*, *>)["bancos"] as List<*>).toSet())
        tapNth(a, "Es personal", 1)
        assertEquals(listOf(bancolombia), (kept("ajustes") as Map<*, *>)["bancos"])
        // "Quitar" removes the bank from the classified set and from the screen.
        tapNth(a, "Quitar", 0)
        assertEquals(setOf(nequi), store.getClassifiedBanks())
        assertFalse(screen(a).contains("Bancolombia"))

        // "Elegir bancos" reopens the picker with one box per bank. "Cancelar" closes it and keeps
        // the earlier classification.
        tap(a, "Elegir bancos")
        assertTrue(a.pickingBanks)
        assertEquals(2, boxes(a, "Nequi").size + boxes(a, "Bancolombia").size)
        tap(a, "Cancelar")
        assertFalse(a.pickingBanks)
        assertTrue(screen(a).contains("Nequi: personal"))
    }

    @Test
    fun accountDigitsKeepTheLastFourOrAskForThree() {
        install(nequi)
        val a = chosen("Nequi")
        fun add(typed: String) {
            tap(a, "Agregar cuenta del negocio")
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            (shadowOf(dialog).view as EditText).setText(typed)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            settle(a)
        }
        // Only the digits count: 12345678 keeps its last four, 5678. "4-2" has two digits and is
        // refused with a toast. "321" has three digits and is kept whole.
        add("cta 12-345 678")
        assertEquals(setOf("5678"), store.getBusinessAccounts())
        assertTrue(screen(a).contains("Cuentas del negocio: …5678"))
        add("4-2")
        assertEquals("Escribe al menos los últimos 3 dígitos.", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("5678"), store.getBusinessAccounts())
        add("321")
        assertEquals(setOf("5678", "321"), store.getBusinessAccounts())
    }

    @Test
    fun companiesSplitTheBusinessBanksAndTheServerKeepsIt() {
        install(nequi, bancolombia)
        val a = chosen("Nequi", "Bancolombia")
        // Saving stays disabled until every business bank has a company. Moving the second bank
        // from company 1 to company 0 keeps saving enabled.
        assertTrue(screen(a), screen(a).contains("¿Qué empresa recibe los pagos de cada banco?\nTienda Centro"))
        assertFalse(save(a).isEnabled)
        tick(a, "Nequi", 0)
        assertFalse(save(a).isEnabled)
        tick(a, "Bancolombia", 1)
        assertTrue(save(a).isEnabled)
        tick(a, "Bancolombia", 0)
        tick(a, "Bancolombia", 1)
        assertTrue(save(a).isEnabled)
        save(a).performClick()
        settle(a)

        // The server receives only the companies that have banks. The local reparto keeps the
        // other company with an empty list, and empresa becomes the first company's name.
        assertEquals(listOf(mapOf("tienda" to "tienda-centro", "bancos" to listOf(nequi, bancolombia))), kept("reparto"))
        val prefs = store.preferences
        assertEquals("{\"tienda-centro\":[\"$nequi\",\"$bancolombia\"],\"tienda-norte\":[]}", prefs.getString("reparto", null))
        assertEquals("Tienda Centro", prefs.getString("empresa", null))
        assertFalse(screen(a).contains("¿Qué empresa"))
    }

    @Test
    fun aRefusedSplitShowsTheServersErrorAndKeepsNothing() {
        install(nequi)
        val a = chosen("Nequi")
        val prefs = store.preferences
        // Renaming a company id locally makes the server refuse the split. Its error text is
        // shown, nothing is stored, and the question stays on screen.
        prefs.edit().putString("empresas", prefs.getString("empresas", null)!!.replace("tienda-norte", "tienda-vieja")).apply()
        a.refreshScreen()
        tick(a, "Nequi", 1)
        save(a).performClick()
        settle(a)
        assertEquals("La empresa tienda-vieja no es de esta cuenta.", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("reparto", null))
        assertTrue(screen(a).contains("¿Qué empresa"))

        // With the server stopped, saving shows the connection-error toast.
        server.stop()
        save(a).performClick()
        settle(a)
        assertEquals("No hay conexión con Sytedor. Revisa tu internet.", ShadowToast.getTextOfLatestToast())
    }
}
