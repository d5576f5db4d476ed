/*
 * Turns payment i of the server's list into one line of "Pagos de hoy": time, value in Colombian
 * pesos, who paid, bank and the status label.
 */
package app.pagos.ui

import app.notification.BlockReasons
import online.sytedor.pagos.PagosActivity
import org.json.JSONArray
import java.text.NumberFormat

class PaymentLine(private val pagos: JSONArray, private val activity: PagosActivity) : (Int) -> CharSequence {

    override fun invoke(i: Int): CharSequence {
        val p = pagos.getJSONObject(i)
        // A payment whose amount the server did not find has no "valor" and shows none.
        val valor = if (p.isNull("valor")) null else "$" + NumberFormat.getIntegerInstance(PagosActivity.LOCALE_CO).format(p.optLong("valor"))
        val label = BlockReasons.statusLabel(p.optString("estado").ifEmpty { null })
        return listOf(p.optString("hora"), valor, p.optString("nombre"), p.optString("banco"), label)
            .filter { !it.isNullOrEmpty() }
            .joinToString(" · ")
    }
}
