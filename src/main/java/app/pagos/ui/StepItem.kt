/*
 * Holds one row of a setup list: a type tag, an optional permission step and whether that step is
 * done; the two-argument constructor tags the row "bancos".
 */
package app.pagos.ui

import app.notification.SetupPermission

data class StepItem(val tipo: String, val paso: SetupPermission?, val ok: Boolean) {

    constructor(paso: SetupPermission?, ok: Boolean) :
            this("bancos", paso, ok)

    /**
     * Uses the same three fields that the generated equals compares, so equal items hash alike;
     * for example, a null paso with ok true gives 1231 * 31 plus tipo's hash.
     */
    override fun hashCode(): Int = ((paso?.hashCode() ?: 0) * 31 + ok.hashCode()) * 31 + tipo.hashCode()

    override fun toString(): String = "Item(paso=$paso, ok=$ok, tipo=$tipo)"
}
