/*
 * Answers clicks in two kinds of dialog, and the constructor fixes which one. The
 * activity-plus-callback form records that the disclosure was accepted and then runs the callback.
 * The list-plus-activity form treats the clicked position as the old phone to replace and then
 * starts linking. The payload field holds either the callback or the phone list, and onClick casts
 * it back by mode, so mode and payload always come from the same constructor.
 */
package app.pagos.ui

import android.content.DialogInterface
import app.pagos.device.DeviceUtils
import online.sytedor.pagos.PagosActivity

class DialogActions : DialogInterface.OnClickListener {

    private val mode: Int
    private val activity: PagosActivity
    private val payload: Any

    constructor(activity: PagosActivity, payload: () -> Unit) {
        this.mode = 0
        this.activity = activity
        this.payload = payload
    }

    constructor(payload: List<OldPhone>, activity: PagosActivity) {
        this.mode = 1
        this.payload = payload
        this.activity = activity
    }

    @Suppress("UNCHECKED_CAST")
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (this.mode) {
            0 -> {
                val activity = this.activity
                val callback = this.payload as () -> Unit
                val prefs = activity.applicationContext.getSharedPreferences("sytedor_pagos", 0)
                activity.applicationContext.applicationContext.getSharedPreferences("sytedor_cofre", 0)
                prefs.edit()
                     .putBoolean("aceptoDivulgacion", true)
                     .apply()
                // The flag is queued for saving before the callback runs, so code started by the
                // callback already sees the disclosure as accepted through the same preferences
                // object.
                callback()
            }
            else -> {
                val phones = this.payload as List<OldPhone>
                val activity = this.activity
                // which must be a valid index into phones, for example 0 for the first listed
                // entry; its id is stored in DeviceUtils.replacesDeviceId before either linking call
                // starts.
                val old = phones.get(which)
                DeviceUtils.replacesDeviceId = old.id
                val prefs = activity.applicationContext.getSharedPreferences("sytedor_pagos", 0)
                activity.applicationContext.applicationContext.getSharedPreferences("sytedor_cofre", 0)
                prefs.edit()
                     .putString("errorConexion", null)
                     .apply()
                if (activity.needsAuth) {
                    activity.startLinkWithGoogle()
                } else {
                    activity.startLinkWithEmail(activity.email)
                }
            }
        }
    }
}
