/*
 * One phone of the account as the phones list shows it: id, name, brand, last signal (ms, or
 * null when never seen), whether it is in good health (green) and whether it is this phone.
 */
package app.pagos.ui

class CellPhone(
    @JvmField val id: String,
    @JvmField val name: String,
    @JvmField val brand: String,
    @JvmField val lastSignal: Long?,
    @JvmField val green: Boolean,
    current: Boolean,
) {
    @JvmField
    val isCurrent: Boolean = current
}
