/*
 * Main-thread follow-ups of the phones and linking tasks, chosen by kind. Kind 3 shows how
 * disconnecting a phone went and drops it from the list; kind 4 asks for the owner's code in a
 * dialog whose button runs DialogClickListener kind 1; kind 5 shows the link request's result,
 * or asks again in a few seconds while the request is still pending.
 */
package app.pagos.ui

import android.text.InputType
import android.widget.EditText
import app.payments.util.LoginState
import app.util.AlertBuilder
import online.sytedor.pagos.PagosActivity

class PhoneFollowUp private constructor(
    private val kind: Int,
    private val activity: PagosActivity,
    private val value: Any?,
    private val target: Any?,
) : Runnable {

    constructor(activity: PagosActivity, error: String?, phone: CellPhone, kind: Int) : this(kind, activity, error, phone)

    constructor(activity: PagosActivity, code: DisconnectCode, phone: CellPhone, kind: Int) : this(kind, activity, code, phone)

    constructor(result: LoginState?, activity: PagosActivity, poll: Runnable, kind: Int) : this(kind, activity, result, poll)

    override fun run() {
        if (activity.isFinishing) return
        when (kind) {
            3 -> {
                val phone = target as CellPhone
                val error = value as String?
                if (error != null) {
                    activity.showToast(error)
                } else {
                    activity.showToast("Se desconectó ${phone.name}.")
                    activity.devices = activity.devices?.filter { (it as CellPhone).id != phone.id }
                    // This phone is forgotten: back to the main page and the link form.
                    if (phone.isCurrent) activity.inSubpage = false
                }
                activity.refreshScreen()
            }
            4 -> {
                val phone = target as CellPhone
                val code = value as DisconnectCode
                if (code.tramite == null) {
                    activity.showToast(code.error ?: "No se pudo pedir el código.")
                    return
                }
                val field = EditText(activity)
                field.inputType = InputType.TYPE_CLASS_NUMBER
                field.hint = "Código de 6 dígitos"
                AlertBuilder(activity)
                    .setTitle("Desconectar ${phone.name}")
                    .setMessage("Le mandamos un código a ${code.correo ?: "el dueño"}. Escríbelo para desconectar.")
                    .setView(field)
                    .setPositiveButton("Desconectar", DialogClickListener(activity, phone, code.tramite, field))
                    .setNegativeButton("Cancelar", null)
                    .show()
            }
            else -> {
                val result = value as LoginState?
                if (result == null) {
                    val prefs = activity.applicationContext.getSharedPreferences("sytedor_pagos", 0)
                    if (prefs.getString("solicitud", null) != null) {
                        activity.mainHandler.removeCallbacks(target as Runnable)
                        activity.mainHandler.postDelayed(target, 5000L)
                    }
                    return
                }
                activity.mainHandler.post(ShowOutcome(activity, result, 0))
            }
        }
    }
}
