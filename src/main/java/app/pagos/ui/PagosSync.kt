/*
 * The phone's side of the backend conversation once it is linked. sendSignedRequest signs every
 * request with the device key; the uploader sends the queued bank notices and tells the results
 * on screen and aloud; refreshStatus, syncPayments and pushSettings keep the sytedor_pagos
 * preferences and the server in step. A blocked reply disconnects the phone through DeviceUtils.
 * The read helpers turn the stored companies, business banks and split back into values.
 */
package app.pagos.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import app.notification.AccountType
import app.notification.BlockReasons
import app.notification.Empresa
import app.payments.util.errorMessage
import app.payments.util.handleUnauthorized
import app.payments.util.parseJsonOrNull
import app.service.DiagnosticLog
import app.state.AppState
import app.sytedor.ApiClient
import app.sytedor.ApiResponse
import app.sytedor.SecureStorage
import online.sytedor.pagos.R
import online.sytedor.pagos.ServicioPagos
import org.json.JSONArray
import org.json.JSONObject
import service.ServiceLauncher
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.util.concurrent.ScheduledFuture

object PagosSync {

    // The service's five-minute heartbeat; read and replaced under a lock on PagosSync.
    @Volatile
    @JvmField
    var latidoFuture: ScheduledFuture<*>? = null

    val uploader = Uploader

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("sytedor_pagos", Context.MODE_PRIVATE)

    // Text of a field, with "" and a JSON null both read as absent.
    private fun text(json: JSONObject, key: String): String? =
        json.optString(key).takeIf { it.isNotEmpty() && it != "null" }

    /**
     * Sends a request as this phone. The signature covers "<METHOD>\n<PATH>\n<x-fecha>\n<BODY>",
     * where BODY is jsonBody as given ("" for a GET). Without a stored device id nothing is sent
     * and the reply is the server's for an unknown phone, so callers treat it as blocked. A key
     * store failure gives code 0, like a failed call; a missing key sends no x-firma and lets the
     * server refuse it.
     */
    fun sendSignedRequest(context: Context, method: String, path: String, jsonBody: String): ApiResponse {
        val dispositivo = SecureStorage(context).load("dispositivo")
            ?: return ApiResponse("{\"motivo\":\"dispositivo_desconocido\"}", 401)
        val ruta = if (path.startsWith("/")) path else "/$path"
        val fecha = System.currentTimeMillis().toString()
        val firma = try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val key = keyStore.getKey("sytedor_pagos_v1", null) as PrivateKey?
            if (key == null) {
                null
            } else {
                val signature = Signature.getInstance("SHA256withECDSA")
                signature.initSign(key)
                signature.update("$method\n$ruta\n$fecha\n$jsonBody".toByteArray(Charsets.UTF_8))
                Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
            }
        } catch (e: Exception) {
            return ApiResponse(null, 0)
        }
        val headers = LinkedHashMap<String, String>()
        headers["x-dispositivo"] = dispositivo
        headers["x-fecha"] = fecha
        if (firma != null) headers["x-firma"] = firma
        return ApiClient.sendRequest(context, method, path, jsonBody, headers)
    }

    /**
     * Sends the queued notices. Only one flush runs at a time; the queue itself is read and
     * rewritten under NoticeQueue.lock, so new notices can be queued meanwhile.
     */
    object Uploader {

        @Synchronized
        fun flush(context: Context) {
            val ctx = context.applicationContext
            val queue = NoticeQueue(ctx)
            val pendientes = synchronized(NoticeQueue.lock) { queue.read() }
            if (pendientes.isEmpty() || SecureStorage(ctx).load("dispositivo") == null) return
            val body = JSONObject().put("avisos", JSONArray(pendientes)).toString()
            val resp = sendSignedRequest(ctx, "POST", "/api/pagos/avisos", body)
            // A blocked phone is disconnected, which also deletes the queue. Any other failure
            // keeps the notices for the next flush.
            if (handleUnauthorized(ctx, resp) || !resp.isSuccessful) return
            val enviados = pendientes.map { it.optString("id") }.toSet()
            synchronized(NoticeQueue.lock) { queue.removeIds(enviados) }
            val resultados = parseJsonOrNull(resp.body)?.optJSONArray("resultados") ?: return
            val vozAlta = prefs(ctx).getBoolean("vozAlta", false)
            for (i in 0 until resultados.length()) {
                val resultado = resultados.optJSONObject(i) ?: continue
                // Statuses without a label, such as "descartado", are told nowhere.
                val label = BlockReasons.statusLabel(resultado.optString("estado")) ?: continue
                val texto = text(resultado, "texto")
                show(ctx, resultado.optString("id"), label, texto)
                if (vozAlta) Speaker.speak(ctx, if (texto == null) label else "$label: $texto")
            }
        }

        // One notification a notice on the "avisos" channel; a later result for the same notice
        // replaces it. A refused permission leaves it unshown.
        private fun show(context: Context, id: String, label: String, texto: String?) {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(
                    "avisos",
                    context.getString(R.string.canal_avisos),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Pedidos nuevos, pagos y avisos importantes de Vendora."
                }
            )
            val notification = Notification.Builder(context, "avisos")
                .setSmallIcon(R.drawable.ic_notificacion)
                .setContentTitle(label.replaceFirstChar { it.uppercase() })
                .setContentText(texto ?: "")
                .setAutoCancel(true)
                .build()
            try {
                nm.notify(2000 + (id.hashCode() and 0xFFFF), notification)
            } catch (e: SecurityException) {
            }
        }
    }

    /**
     * Reads this phone's record from the server into the preferences: name, company, the company
     * list (kept only when there are several, as connectDevice keeps it) and the trial end. The
     * server's name replaces a stored one only when replaceName is set (a refresh the user asked
     * for); otherwise it only fills a missing name.
     */
    fun refreshStatus(context: Context, replaceName: Boolean) {
        val ctx = context.applicationContext
        val resp = sendSignedRequest(ctx, "GET", "/api/pagos/dispositivo/yo", "")
        if (handleUnauthorized(ctx, resp)) return
        val json = parseJsonOrNull(resp.body)
        if (!resp.isSuccessful || json == null) return
        val prefs = prefs(ctx)
        val edit = prefs.edit()
        val nombre = text(json, "nombre")
        if (nombre != null && (replaceName || prefs.getString("nombre", null) == null)) {
            edit.putString("nombre", nombre)
        }
        text(json, "empresa")?.let { edit.putString("empresa", it) }
        json.optJSONArray("empresas")?.let { edit.putString("empresas", it.takeIf { it.length() > 1 }?.toString()) }
        edit.putString("enPruebaHasta", text(json, "enPruebaHasta"))
        edit.apply()
    }

    /**
     * Sends the queued notices, then asks the server to sync this phone and stores the company
     * list it returns. Null means success; otherwise the text to show. Every caller passes 0 as
     * minIntervalMs: each sync is sent.
     */
    fun syncPayments(context: Context, minIntervalMs: Long): String? {
        val ctx = context.applicationContext
        uploader.flush(ctx)
        val resp = sendSignedRequest(ctx, "GET", "/api/pagos/dispositivo/yo/sincronizar", "")
        val json = parseJsonOrNull(resp.body)
        if (handleUnauthorized(ctx, resp) || !resp.isSuccessful) return errorMessage(resp, json)
        json?.optJSONArray("empresas")?.let { empresas ->
            prefs(ctx).edit().putString("empresas", empresas.takeIf { it.length() > 1 }?.toString()).apply()
        }
        return null
    }

    /**
     * Tells the server the screen's choices: the business banks, the business account digits,
     * detect mode and speaking aloud. Every caller passes false as force: each push is sent.
     */
    fun pushSettings(context: Context, force: Boolean) {
        val ctx = context.applicationContext
        val prefs = prefs(ctx)
        val body = JSONObject()
            .put("bancos", JSONArray(getNegocioPackages(ctx).toList()))
            .put("cuentas", JSONArray(AppState(ctx).getBusinessAccounts().toList()))
            .put("modoDetecta", prefs.getBoolean("modoDetecta", true))
            .put("vozAlta", prefs.getBoolean("vozAlta", false))
            .toString()
        val resp = sendSignedRequest(ctx, "POST", "/api/pagos/dispositivo/yo/ajustes", body)
        handleUnauthorized(ctx, resp)
    }

    // The stored companies ({id, nombre, principal, puede, motivo} objects); empty when fewer than
    // two were stored or the text does not parse.
    fun readEmpresas(context: Context): List<Empresa> {
        val stored = prefs(context).getString("empresas", null) ?: return emptyList()
        val array = try {
            JSONArray(stored)
        } catch (e: Exception) {
            return emptyList()
        }
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { o ->
            Empresa(
                o.optString("id"),
                o.optString("nombre"),
                o.optBoolean("principal"),
                o.optBoolean("puede", true),
                text(o, "motivo"),
            )
        }
    }

    // Packages of the bank apps classified as the business's, in the stored order.
    fun getNegocioPackages(context: Context): Set<String> {
        val state = AppState(context)
        return state.getClassifiedBanks().filterTo(LinkedHashSet()) { state.typeOf(it) == AccountType.NEGOCIO }
    }

    // The stored split of bank packages among company ids; null when none was saved or it does
    // not parse.
    fun readReparto(context: Context): LinkedHashMap<String, Set<String>>? {
        val stored = prefs(context).getString("reparto", null) ?: return null
        return try {
            val json = JSONObject(stored)
            val reparto = LinkedHashMap<String, Set<String>>()
            for (id in json.keys()) {
                val bancos = json.optJSONArray(id) ?: JSONArray()
                reparto[id] = (0 until bancos.length()).mapTo(LinkedHashSet()) { bancos.optString(it) }
            }
            reparto
        } catch (e: Exception) {
            null
        }
    }

    // Starts the payments service; unless replace is set, a running service is left as it is.
    fun scheduleWork(context: Context, replace: Boolean) {
        if (replace || !ServicioPagos.active) ServiceLauncher.start(context)
    }

    fun markConnected(context: Context, connected: Boolean) {
        prefs(context).edit().putBoolean("conectado", connected).apply()
    }

    // A new link starts with detection running (not paused).
    fun setDetecting(context: Context, detecting: Boolean) {
        prefs(context).edit().putBoolean("detectando", detecting).apply()
    }

    fun setSyncing(context: Context, syncing: Boolean) {
        prefs(context).edit().putBoolean("sincronizar", syncing).apply()
    }

    // Brings the service in line with the stored detect and pause choices.
    fun refresh(context: Context) {
        DiagnosticLog.update(context)
    }
}
