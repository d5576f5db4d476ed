/*
 * The store of the screen's choices: the sytedor_pagos preferences and the secure storage. It keeps
 * which bank apps were classified and how (business or personal), the business account digits,
 * and whether detection is paused. Each call reads or writes the stores directly, so every
 * AppState made from the same app sees the same values.
 */
package app.state

import android.content.Context
import android.content.SharedPreferences
import app.notification.AccountType
import app.service.DiagnosticLog
import app.sytedor.SecureStorage

class AppState(context: Context) {

    private val appContext: Context = context.applicationContext

    @JvmField
    val preferences: SharedPreferences = appContext.getSharedPreferences("sytedor_pagos", Context.MODE_PRIVATE)

    @JvmField
    val secure: SecureStorage = SecureStorage(appContext)

    // Packages of the bank apps the user has classified, business or personal.
    fun getClassifiedBanks(): Set<String> = preferences.getStringSet("bancos", null)?.toSet() ?: emptySet()

    // The time of the change is kept beside the set; both go when the phone is disconnected.
    fun setClassifiedBanks(banks: Set<String>) {
        preferences.edit()
            .putStringSet("bancos", LinkedHashSet(banks))
            .putLong("bancosAt", System.currentTimeMillis())
            .apply()
    }

    fun setBankType(pkg: String, type: AccountType) {
        preferences.edit().putString("tipoBanco.$pkg", type.name).apply()
    }

    // Null for a bank never classified, or a stored value no longer known.
    fun typeOf(pkg: String): AccountType? {
        val name = preferences.getString("tipoBanco.$pkg", null) ?: return null
        return AccountType.entries.firstOrNull { it.name == name }
    }

    // Resume (true) or pause (false) detection; the payments service follows at once.
    fun setFlag(detecting: Boolean) {
        preferences.edit().putBoolean("detectando", detecting).apply()
        DiagnosticLog.update(appContext)
    }

    // Last digits of the business's accounts, kept joined by "," in the secure storage.
    fun getBusinessAccounts(): Set<String> =
        secure.load("cuentas")?.split(",")?.filter { it.isNotEmpty() }?.toCollection(LinkedHashSet()) ?: emptySet()

    // An empty set removes the stored value.
    fun setBusinessAccounts(accounts: Set<String>) {
        secure.save("cuentas", accounts.joinToString(",").ifEmpty { null })
    }
}
