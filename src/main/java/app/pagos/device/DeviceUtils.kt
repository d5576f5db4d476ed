@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_FUNCTION_RETURN_TYPE")

package app.pagos.device

import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EdgeEffect
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry
import androidx.core.graphics.TypefaceCompatUtil
import androidx.core.provider.FontsContractCompat.FontInfo
import androidx.core.widget.EdgeEffectCompat
import androidx.credentials.exceptions.GetCredentialCustomException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.domerrors.*
import androidx.credentials.exceptions.domerrors.UnknownError
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import androidx.credentials.internal.FrameworkClassParsingException
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import app.sytedor.ApiClient
import app.sytedor.AppInfo
import app.sytedor.SecureStorage
import app.pagos.security.CheckResult
import app.pagos.security.RootSigns
import app.pagos.ui.CredentialOk
import app.pagos.ui.ErrorOutcome
import app.pagos.ui.NoticeQueue
import app.pagos.ui.OldPhone
import app.pagos.ui.PagosSync
import app.pagos.ui.Speaker
import app.payments.util.LoginState
import app.payments.util.createAttestedKey
import app.payments.util.parseTlsVersion
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine
import online.sytedor.pagos.R
import online.sytedor.pagos.ServicioPagos
import okhttp3.CipherSuite
import okhttp3.Handshake
import okhttp3.internal.immutableListOf
import okio.Buffer
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import service.ServiceLauncher
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume

/**
 * Subclasses decide availability, build typefaces from a font-family entry or a font list, and
 * resolve views by id. The open methods give defaults that they can keep or override.
 */
abstract class DeviceUtils {

    constructor() {
        ConcurrentHashMap<Any, Any>()
    }

    constructor(unused: Int)

    abstract fun isAvailable(): Boolean

    /**
     * The font-family and font-list factories are left to subclasses. createFromResourceFile and
     * findBestMatch are shared helpers those implementations can build on.
     */
    abstract fun createFromFontFamily(context: Context, entry: FontFamilyFilesResourceEntry, resources: Resources, style: Int): Typeface?

    abstract fun createFromFontInfos(context: Context, fonts: Array<FontInfo>, style: Int): Typeface?

    abstract fun getView(id: Int): View?

    open fun createFromFontInfoWithFallback(context: Context, fonts: List<*>, style: Int): Typeface? {
        // The base version always throws. Only a subclass that overrides it can serve this call,
        // so callers must check the API level or pick the right subclass first.
        throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+")
    }

    // Copia el recurso a un archivo temporal, crea la fuente desde ahí y siempre borra el archivo.
    open fun createFromResourceFile(
        context: Context,
        resources: Resources,
        id: Int,
        path: String,
        style: Int
    ): Typeface? {
        // When no file comes back, the method returns null before the resource is read at all.
        val file = TypefaceCompatUtil.getTempFile(context) ?: return null
        try {
            // A false result from the copy step gives null. The finally block still runs, so the
            // file is deleted on this path too.
            if (!TypefaceCompatUtil.copyToFile(file, resources, id)) {
                return null
            }
            return Typeface.createFromFile(file.path)
        } catch (e: RuntimeException) {
            return null
        } finally {
            // Runs on every exit, including both early returns and the caught exception, so no
            // copied file is left in place.
            file.delete()
        }
    }

    // La más cercana en peso (400 normal / 700 negrita); la cursiva desempata.
    open fun findBestMatch(fonts: Array<FontInfo>, style: Int): FontInfo? {
        a1.j_2(23)
        // Bit 0 of style selects bold and bit 1 italic, as in Typeface.BOLD = 1 and
        // Typeface.ITALIC = 2. So style 3 asks for weight 700 and italic, and style 0 asks for 400
        // upright.
        val weight = if ((style and 1) == 0) 400 else 700
        val italic = (style and 2) != 0
        var best: FontInfo? = null
        var bestScore = Int.MAX_VALUE
        for (font in fonts) {
            // The score is twice the distance between c and the wanted weight, plus 1 when d
            // differs from the italic flag, so weight outweighs slant. Take a wanted weight of 700
            // with italic: c = 700, d = false scores 1, while c = 600, d = true scores 200, so the
            // first font wins.
            val score = Math.abs(font.weight - weight) * 2 + (if (font.isItalic == italic) 0 else 1)
            // A strict comparison keeps the earliest font on equal scores. An empty array leaves
            // best at null.
            if (best == null || bestScore > score) {
                best = font
                bestScore = score
            }
        }
        return best
    }

    companion object {

        @JvmField
        @Volatile
        var pendingText: String? = null

        /**
         * Set only by connectDevice. It holds the phones a 409 reply offers to replace, and null
         * otherwise. Every connectDevice call clears it before sending its request.
         */
        @JvmField
        @Volatile
        var replaceableDevices: ArrayList<OldPhone>? = null

        /**
         * When set before connectDevice, it goes into the request body as "reemplaza" and is then
         * cleared, so it affects only one attempt.
         */
        @JvmField
        @Volatile
        var replacesDeviceId: String? = null

        @JvmStatic
        fun pullEdge(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            // From API 31 the delegate's return value is passed back. Below that the pull is still
            // applied, but the method returns deltaDistance unchanged.
            if (Build.VERSION.SDK_INT >= 31) {
                return EdgeEffectCompat.onPullDistance(effect, deltaDistance, displacement)
            }
            EdgeEffectCompat.onPull(effect, deltaDistance, displacement)
            return deltaDistance
        }

        @JvmStatic
        fun permitsRequestBody(method: String): Boolean = method != "GET" && method != "HEAD"

        @JvmStatic
        fun readForeignKeys(cursor: Cursor): List<TableInfo.ForeignKeyWithSequence> {
            val itemId = cursor.getColumnIndex("id")
            val seq = cursor.getColumnIndex("seq")
            val fromIndex = cursor.getColumnIndex("from")
            val toIndex = cursor.getColumnIndex("to")
            // Reads from the cursor's current position to its end and does not close it, so the
            // caller still owns the cursor. The rows come back sorted by the natural order of
            // x0.c_2.
            return buildList {
                while (cursor.moveToNext()) {
                    val id = cursor.getInt(itemId)
                    val order = cursor.getInt(seq)
                    val from: String = cursor.getString(fromIndex)
                    val to: String = cursor.getString(toIndex)
                    add(TableInfo.ForeignKeyWithSequence(id, order, from, to))
                }
            }.sorted()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readIndexInfo(db: SupportSQLiteDatabase, name: String, unique: Boolean): TableInfo.Index? {
            db.query("PRAGMA index_xinfo(`$name`)").use { ti ->
                val seqnoIdx = ti.getColumnIndex("seqno")
                val cidIdx = ti.getColumnIndex("cid")
                val colIdx = ti.getColumnIndex("name")
                val dscIdx = ti.getColumnIndex("desc")
                if (seqnoIdx == -1 || cidIdx == -1 || colIdx == -1 || dscIdx == -1) return null

                // Both TreeMaps are keyed by seqno, so the two lists come out in index order
                // whatever order the rows arrive in. For example, rows (seqno 1, "b", desc 1) and
                // (seqno 0, "a", desc 0) give columns [a, b] and orders [ASC, DESC].
                val columnMap = TreeMap<Int, String>()
                val orderMap = TreeMap<Int, String>()
                while (ti.moveToNext()) {
                    // SQLite gives cid -1 for the rowid and -2 for expression columns in
                    // index_xinfo. Those rows are skipped, so only named table columns are listed.
                    if (ti.getInt(cidIdx) < 0) continue
                    val seqno = ti.getInt(seqnoIdx)
                    columnMap[seqno] = ti.getString(colIdx)!!
                    orderMap[seqno] = if (ti.getInt(dscIdx) > 0) "DESC" else "ASC"
                }
                return TableInfo.Index(name, unique, columnMap.values.toList(), orderMap.values.toList())
            }
        }

        @JvmStatic
        fun nullOutRange(array: Array<Any?>, from: Int, to: Int) {
            // Clears from inclusive to exclusive. When from is not below to, nothing changes.
            for (i in from until to) {
                array[i] = null
            }
        }

        @JvmStatic
        fun throwOnFailure(value: Any?) {
            // Only an e3.c_2 value counts as a failure, and its c is thrown. Any other value, null
            // included, returns normally.
            if (value is Result.Failure) throw value.exception
        }

        /**
         * Renders [length] elements of [array], starting at [offset], as a list text.
         */
        @JvmStatic
        fun arrayToString(array: Array<Any?>, offset: Int, length: Int, collection: AbstractCollection<*>): String {
            // The capacity allows two brackets plus three characters per element. It only sizes
            // the buffer, and longer output still grows it.
            val sb = StringBuilder(2 + length * 3)
            sb.append("[")
            for (i in 0 until length) {
                if (i > 0) sb.append(", ")
                // Elements are read at offset + i. For example, offset 1 and length 2 over [x, 1,
                // "a"] give "[1, a]".
                val element = array[offset + i]
                // An element that is the collection itself is printed as a marker. This stops its
                // own toString from recursing back into this method.
                sb.append(if (element === collection) "(this Collection)" else element)
            }
            sb.append("]")
            return sb.toString()
        }

        @JvmStatic
        suspend fun awaitClose(scope: ProducerScope<*>, block: () -> Unit) {
            // The current coroutine context must hold this scope under that key. Otherwise the
            // call fails at once, which keeps it inside the producer's own coroutine.
            check(coroutineContext[Job] === scope) { "awaitClose() can only be invoked from the producer context" }
            try {
                // The scope is handed a callback that resumes this suspension. The finally block
                // then runs block whether the wait ends normally or by cancellation.
                suspendCancellableCoroutine<Unit> { cont ->
                    scope.invokeOnClose { cont.resume(Unit) }
                }
            } finally {
                block.invoke()
            }
        }

        @JvmStatic
        fun appendIdentity(obj: Any?, builder: StringBuilder) {
            // Writes the short class name, an opening brace and the identity hash in hex, for
            // example Foo{1b6d3586. It never writes a closing brace.
            if (obj == null) {
                builder.append("null")
                return
            }
            var simpleName = obj.javaClass.simpleName
            // An anonymous class has an empty simple name, so the text after the last dot of the
            // full name is used instead. For example, "a.b.Outer$1" gives "Outer$1".
            if (simpleName.length <= 0) {
                simpleName = obj.javaClass.name
                val lastDot = simpleName.lastIndexOf('.')
                if (lastDot > 0) {
                    simpleName = simpleName.substring(lastDot + 1)
                }
            }
            builder.append(simpleName)
            builder.append('{')
            builder.append(Integer.toHexString(System.identityHashCode(obj)))
        }

        @JvmStatic
        fun writeTrie(
            labelOffset: Long,
            buffer: Buffer,
            indexChars: Int,
            byteStrings: ArrayList<*>,
            fromIndex: Int,
            toIndex: Int,
            indices: ArrayList<*>,
        ) {
            // The range must be non-empty, and every string in it must be at least indexChars
            // long. The grouping below also needs byteStrings sorted, so that strings with equal
            // bytes at a position sit next to each other.
            require(fromIndex < toIndex)
            for (i in fromIndex until toIndex) {
                require((byteStrings[i] as ByteString).size >= indexChars)
            }

            var prefixIndex = fromIndex
            var from = byteStrings[prefixIndex] as ByteString
            val to = byteStrings[toIndex - 1] as ByteString

            val selectChoice: Int
            // If the first string ends exactly at this depth, it matches at this node. Its index
            // becomes selectChoice and it is left out of the children. Otherwise -1 records that
            // nothing ends here.
            if (indexChars == from.size) {
                // Terminador: una de las cadenas termina justo aquí.
                selectChoice = (indices[prefixIndex] as Number).toInt()
                prefixIndex++
                from = byteStrings[prefixIndex] as ByteString
            } else {
                selectChoice = -1
            }

            // Because the range is sorted, the first and last strings differ at indexChars only if
            // the range branches here. If they share the byte, a scan node is written instead.
            if (from[indexChars] != to[indexChars]) {
                // Nodo de selección: un rango por cada byte distinto en esta posición.
                var rangeCount = 1
                for (i in prefixIndex + 1 until toIndex) {
                    if ((byteStrings[i - 1] as ByteString)[indexChars] != (byteStrings[i] as ByteString)[indexChars]) {
                        rangeCount++
                    }
                }

                // Children are placed after this node. The node takes two header slots plus two
                // slots per range, one for its byte and one for its result. With rangeCount 2,
                // children start 6 slots after this node's own start plus labelOffset.
                val childNodesOffset = buffer.size / 4 + labelOffset + 2 + rangeCount * 2

                // The header passes rangeCount and then selectChoice. A positive count is what
                // marks a select node, as opposed to the negative count of a scan node.
                buffer.writeInt(rangeCount)
                buffer.writeInt(selectChoice)

                for (i in prefixIndex until toIndex) {
                    val rangeByte = (byteStrings[i] as ByteString)[indexChars]
                    if (i == prefixIndex || rangeByte != (byteStrings[i - 1] as ByteString)[indexChars]) {
                        // Masking with 0xff stores each byte as 0..255, so a byte such as -1 is
                        // written as 255.
                        buffer.writeInt(rangeByte.toInt() and 0xff)
                    }
                }

                // Child nodes go into a separate buffer, so each child's position is known while
                // this node's result slots are written. They are appended afterwards.
                val childNodes = Buffer()
                var rangeStart = prefixIndex
                while (rangeStart < toIndex) {
                    val rangeByte = (byteStrings[rangeStart] as ByteString)[indexChars]
                    // Scans forward for the end of the run sharing rangeByte. If no different byte
                    // is found, the run reaches toIndex.
                    var rangeEnd = toIndex
                    for (i in rangeStart + 1 until toIndex) {
                        if (rangeByte != (byteStrings[i] as ByteString)[indexChars]) {
                            rangeEnd = i
                            break
                        }
                    }

                    // A run holding a single string that ends right after this byte needs no child
                    // node, and its index is written directly. Any other run gets a child,
                    // referenced by a negated position so a reader can tell it from an index.
                    if (rangeStart + 1 == rangeEnd && indexChars + 1 == (byteStrings[rangeStart] as ByteString).size) {
                        buffer.writeInt((indices[rangeStart] as Number).toInt())
                    } else {
                        // The child's position is where it will sit in childNodes, shifted by
                        // childNodesOffset, then negated.
                        buffer.writeInt((childNodes.size / 4 + childNodesOffset).toInt() * -1)
                        writeTrie(
                            childNodesOffset,
                            childNodes,
                            indexChars + 1,
                            byteStrings,
                            rangeStart,
                            rangeEnd,
                            indices
                        )
                    }

                    rangeStart = rangeEnd
                }

                // Appending the children after the complete table keeps the computed offsets true.
                buffer.writeAll(childNodes)
                return
            }

            // Nodo de escaneo: todos comparten los bytes siguientes.
            val commonBytes = Math.min(from.size, to.size)
            var scanByteCount = 0
            var i = indexChars
            while (i < commonBytes && from[i] == to[i]) {
                scanByteCount++
                i++
            }

            // The scan node takes two header slots, one slot per scanned byte, and one final slot,
            // so its child starts scanByteCount + 3 slots after its start plus labelOffset.
            val childNodesOffset = buffer.size / 4 + labelOffset + 2 + scanByteCount + 1L

            // The negative count marks this as a scan node. For three shared bytes, -3 is passed.
            buffer.writeInt(-scanByteCount)
            buffer.writeInt(selectChoice)

            val middle = indexChars + scanByteCount
            for (j in indexChars until middle) {
                buffer.writeInt(from[j].toInt() and 0xff)
            }

            // When one string remains, it must end exactly where the scan ends, and its index
            // fills the final slot. The check enforces this.
            if (prefixIndex + 1 == toIndex) {
                check(middle == (byteStrings[prefixIndex] as ByteString).size)
                buffer.writeInt((indices[prefixIndex] as Number).toInt())
                return
            }

            val childNodes = Buffer()
            // The final slot points to a child built for the same strings at the depth after the
            // scanned bytes.
            buffer.writeInt((childNodes.size / 4 + childNodesOffset).toInt() * -1)
            writeTrie(childNodesOffset, childNodes, middle, byteStrings, prefixIndex, toIndex, indices)
            buffer.writeAll(childNodes)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun closeSafely(closeable: Closeable?, cause: Throwable?) {
            // Without a pending cause, an exception from close propagates normally. With one,
            // close failures are attached to the cause as suppressed, so the original stays the
            // thrown error. A null closeable does nothing.
            if (closeable != null) {
                if (cause == null) {
                    closeable.close()
                    return
                }
                try {
                    closeable.close()
                } catch (t: Throwable) {
                    cause.addSuppressed(t)
                }
            }
        }

        @JvmStatic
        fun connectDevice(
            context: Context,
            name: String,
            url: String,
            errorText: String,
            addFields: (JSONObject) -> Unit,
            onFailure: (Int, JSONObject?) -> Unit,
            check: CheckResult?
        ): LoginState {
            val appCtx = context.applicationContext
            val prefs = appCtx.getSharedPreferences("sytedor_pagos", Context.MODE_PRIVATE)
            val storage = SecureStorage(appCtx)
            // A caller-supplied CheckResult skips a second integrity run. Otherwise
            // checkDeviceIntegrity runs, which also stores its verdict in preferences.
            val result = check ?: checkDeviceIntegrity(context)
            // An unfit phone gets its reasons listed and returns before any key is created or
            // request is sent.
            if (!result.apto) {
                return ErrorOutcome("Este celular no puede ser celular de pagos: " + result.motivosText() + ".")
            }

            // 32 bytes aleatorios en Base64 URL-safe, sin relleno ni saltos de línea.
            val challengeBytes = ByteArray(32)
            // 32 random bytes encode to 43 Base64 characters with no padding. URL-safe letters
            // keep the challenge free of '+' and '/'.
            SecureRandom().nextBytes(challengeBytes)
            val challenge = Base64.encodeToString(
                challengeBytes,
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )
            val keyInfo = try {
                // The challenge's UTF-8 bytes go to createAttestedKey, which gives the public
                // key, attestation and key store fields. Any exception becomes an error naming its
                // class, and no request is made.
                createAttestedKey(context, challenge.toByteArray(Charsets.UTF_8))
            } catch (e: Exception) {
                return ErrorOutcome("No se pudo crear la llave segura en este celular (" + e.javaClass.simpleName + ").")
            }

            val trimmedName = name.trim()
            // A blank name falls back to the default label, and the name is cut to 40 characters.
            // For example, "  Caja 1  " becomes "Caja 1".
            val deviceName = (if (trimmedName.isEmpty()) "Celular de pagos" else trimmedName).take(40)
            // Build fields can be null, so each is turned into an empty string before it is sent.
            val brand = Build.MANUFACTURER ?: ""
            val model = Build.MODEL ?: ""
            val so = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
            val fields = listOf<Pair<String, Any?>>(
                "nombre" to deviceName,
                "marca" to brand,
                "modelo" to model,
                "so" to so,
                "versionApp" to AppInfo.versionName,
                "llavePublica" to keyInfo.publicKey,
                "atestacionLlave" to keyInfo.chain,
                "integridad" to null,
                "plataforma" to "android",
                "reto" to null,
                "almacenLlave" to keyInfo.store,
                "compilacion" to "release",
                "seguridad" to mapOf("apto" to result.apto, "motivos" to result.motivos),
                "modo" to "detecta"
            )
            // Keys and strings are quoted with JSONObject.quote, null becomes the JSON literal,
            // the nested map becomes an object, and other values use toString. For example,
            // "nombre" to "Caja" gives "nombre":"Caja" and apto true gives true.
            val jsonText = fields.joinToString(",", "{", "}") { (key, value) ->
                JSONObject.quote(key) + ":" + when (value) {
                    null -> "null"
                    is String -> JSONObject.quote(value)
                    is Map<*, *> -> JSONObject(value).toString()
                    is Collection<*> -> JSONArray(value).toString()
                    else -> value.toString()
                }
            }
            // Parsing the text back into a JSONObject lets the later puts add or replace keys
            // before the body is sent.
            val body = JSONObject(jsonText).put("divulgacion", "pagos-app-1")

            // Huella del equipo: SHA-256 del ANDROID_ID en hexadecimal.
            val equipo = try {
                // The ID is hashed together with a fixed prefix, and every byte is printed as two
                // hex digits, so the result is 64 characters. A missing or blank ID, or any
                // failure, leaves "equipo" out of the body.
                val androidId = Settings.Secure.getString(context.contentResolver, "android_id")
                if (androidId != null && !androidId.isBlank()) {
                    val digest = MessageDigest.getInstance("SHA-256")
                        .digest("vendora-pagos|".plus(androidId).toByteArray(Charsets.UTF_8))
                    digest.joinToString("") { String.format("%02x", it) }
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
            if (equipo != null) {
                body.put("equipo", equipo)
            }
            val replaces = replacesDeviceId
            if (replaces != null) {
                body.put("reemplaza", replaces)
            }
            // addFields runs after every built-in key, so the caller can add fields or overwrite
            // any of them.
            addFields(body)
            val requestBody = body.toString()
            // Both replacement fields are cleared before the request, whatever its result, so a
            // replacement choice applies to a single attempt. A fresh list is set only on a 409
            // below.
            replacesDeviceId = null
            replaceableDevices = null

            val response = ApiClient.sendRequest(context, "POST", url, requestBody, emptyMap())
            val responseBody = response.body
            // A missing, blank or unparseable body gives null data, and every later read treats
            // that as no information.
            val data: JSONObject? = if (responseBody != null) {
                try {
                    if (!responseBody.isBlank()) JSONObject(responseBody) else null
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
            // optString returns "" for an absent key and "null" for a JSON null, so both are
            // treated as no device id.
            val deviceId = data?.optString("dispositivo")?.takeIf { it.isNotEmpty() && it != "null" }

            // Success needs both a successful response and a device id. Without an id, even a
            // successful response goes down the failure path.
            if (response.isSuccessful && deviceId != null) {
                storage.save("dispositivo", deviceId)
                // data cannot be null here, because deviceId was read from it.
                val trialUntil = data!!.optString("enPruebaHasta")
                prefs.edit()
                    .putString("enPruebaHasta", trialUntil.takeIf { it.isNotEmpty() && it != "null" })
                    .apply()
                val company = data.optString("empresa").takeIf { it.isNotEmpty() && it != "null" }
                if (company != null) {
                    prefs.edit().putString("empresa", company).apply()
                }
                val companies = data.optJSONArray("empresas")
                val companiesCtx = context.applicationContext
                val companiesPrefs = companiesCtx.getSharedPreferences("sytedor_pagos", Context.MODE_PRIVATE)
                companiesCtx.applicationContext.getSharedPreferences("sytedor_cofre", Context.MODE_PRIVATE)
                // The company list is stored only when it has more than one entry, so ["A"] stores
                // null while ["A","B"] stores the array text.
                val companiesText = companies?.takeIf { it.length() > 1 }?.toString()
                companiesPrefs.edit().putString("empresas", companiesText).apply()
                // A new connection restarts setup. The split, chosen flags, guide and readiness
                // flags are reset, stale notices and errors are cleared, and detect mode is turned
                // on.
                companiesPrefs.edit().putString("reparto", null).apply()
                companiesPrefs.edit().putBoolean("empresasElegidas", false).apply()
                prefs.edit().putString("nombre", deviceName).apply()
                prefs.edit().putBoolean("nombreElegido", false).apply()
                prefs.edit().putString("tramiteCodigo", null).apply()
                prefs.edit().putString("solicitud", null).apply()
                prefs.edit().putBoolean("guiaCompleta", false).apply()
                prefs.edit().putBoolean("todoListo", false).apply()
                prefs.edit().putString("avisoDesconexion", null).apply()
                prefs.edit().putString("ultimosFaltan", null).apply()
                prefs.edit().putString("errorConexion", null).apply()
                prefs.edit().putBoolean("modoDetecta", true).apply()
                // The previous session entry is removed from the second preferences file so no old
                // session carries over to the new device id.
                context.applicationContext.getSharedPreferences("sytedor_cofre", Context.MODE_PRIVATE).edit()
                    .remove("sesion_pagos").apply()
                PagosSync.setDetecting(context, true)
                PagosSync.setSyncing(context, true)
                ServiceLauncher.start(context)
                return CredentialOk("Celular conectado.")
            }

            // A request waiting for the owner's approval keeps its key for when it is approved.
            if (data?.optString("solicitud").isNullOrEmpty()) try {
                val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                // On every other failure path the keystore entry under this alias is deleted.
                // Keystore errors are ignored so the error outcome is still returned.
                if (ks.containsAlias("sytedor_pagos_v1")) ks.deleteEntry("sytedor_pagos_v1")
            } catch (e: Exception) {
            }

            // On a 409 reply the server's replacement list is kept for the next attempt. On any
            // other code the field stays null.
            if (response.code == 409) {
                // Celulares que el servidor ofrece reemplazar.
                replaceableDevices = data?.optJSONArray("reemplazar")?.let { array ->
                    val objects = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
                    val phones = objects.map { item ->
                        val lastSignal = item.optLong("ultimaSenal")
                        OldPhone(
                            item.optString("id"),
                            item.optString("nombre"),
                            item.optString("marca"),
                            item.optString("modelo"),
                            if (lastSignal > 0L) lastSignal else null
                        )
                    }
                    // Entries without an id are dropped. An empty result becomes null, so null
                    // always means there is nothing to offer.
                    phones.filterTo(ArrayList()) { it.id.isNotEmpty() }.takeIf { it.isNotEmpty() }
                }
            }
            // onFailure gets the status and the parsed body, which may be null, before the outcome
            // text is chosen.
            onFailure(response.code, data)
            // Code 0 is reported as no connection. Otherwise the server's "error" text is used, or
            // else errorText with the code, such as "No se pudo conectar (500).".
            return if (response.code == 0) {
                ErrorOutcome("No hay conexión con Vendora. Revisa tu internet.")
            } else {
                ErrorOutcome(
                    data?.optString("error")?.takeIf { it.isNotEmpty() }
                        ?: (errorText + " (" + response.code + ").")
                )
            }
        }

        @JvmStatic
        fun wrapFailure(exception: Throwable): Result.Failure {
            return Result.Failure(exception)
        }

        @JvmStatic
        @Throws(GoogleIdTokenParsingException::class)
        fun parseGoogleIdCredential(data: Bundle): GoogleIdTokenCredential {
            // The ID and token are required, and the !! checks below make either one's absence
            // fail. The names, picture and phone number may be null.
            try {
                val id = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID")
                val idToken = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN")
                // Optional:
                val displayName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME")
                val familyName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FAMILY_NAME")
                val givenName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_GIVEN_NAME")
                // From API 33 the picture URI is read through a separate helper. Older versions
                // use the deprecated untyped getParcelable.
                val profilePictureUri = if (Build.VERSION.SDK_INT >= 33) {
                    data.getParcelable("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI", Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    data.getParcelable<Uri>("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI")
                }
                val phoneNumber = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PHONE_NUMBER")
                return GoogleIdTokenCredential(id!!, idToken!!, displayName, familyName, givenName, profilePictureUri, phoneNumber)
            } catch (e: Exception) {
                // Every failure, including a missing ID or token, is rethrown as c3.d_2 with the
                // original exception as its cause.
                throw GoogleIdTokenParsingException(e)
            }
        }

        @JvmStatic
        fun mapDomExceptionType(type: String, message: String?): GetCredentialException {
            return try {
                // Every recognized type receives the same fallback, built once before the lookup.
                val fallback = GetPublicKeyCredentialDomException(UnknownError(), null)
                // Types are matched as the public-key DOM exception prefix, a slash and the DOM
                // error type. An unmatched type throws k0.a_2, which the catch below turns into a
                // generic g0.e_2 holding the raw type and message.
                val exception: Exception = when (type) {
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ABORT_ERROR" ->
                        p4.l_2.b(AbortError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_CONSTRAINT_ERROR" ->
                        p4.l_2.b(ConstraintError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_CLONE_ERROR" ->
                        p4.l_2.b(DataCloneError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_ERROR" ->
                        p4.l_2.b(DataError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ENCODING_ERROR" ->
                        p4.l_2.b(EncodingError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_HIERARCHY_REQUEST_ERROR" ->
                        p4.l_2.b(HierarchyRequestError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_IN_USE_ATTRIBUTE_ERROR" ->
                        p4.l_2.b(InUseAttributeError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_CHARACTER_ERROR" ->
                        p4.l_2.b(InvalidCharacterError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_MODIFICATION_ERROR" ->
                        p4.l_2.b(InvalidModificationError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_NODE_TYPE_ERROR" ->
                        p4.l_2.b(InvalidNodeTypeError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_STATE_ERROR" ->
                        p4.l_2.b(InvalidStateError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NAMESPACE_ERROR" ->
                        p4.l_2.b(NamespaceError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NETWORK_ERROR" ->
                        p4.l_2.b(NetworkError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NO_MODIFICATION_ALLOWED_ERROR" ->
                        p4.l_2.b(NoModificationAllowedError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_ALLOWED_ERROR" ->
                        p4.l_2.b(NotAllowedError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_FOUND_ERROR" ->
                        p4.l_2.b(NotFoundError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_READABLE_ERROR" ->
                        p4.l_2.b(NotReadableError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_SUPPORTED_ERROR" ->
                        p4.l_2.b(NotSupportedError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPERATION_ERROR" ->
                        p4.l_2.b(OperationError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPT_OUT_ERROR" ->
                        p4.l_2.b(OptOutError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_QUOTA_EXCEEDED_ERROR" ->
                        p4.l_2.b(QuotaExceededError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_READ_ONLY_ERROR" ->
                        p4.l_2.b(ReadOnlyError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SECURITY_ERROR" ->
                        p4.l_2.b(SecurityError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SYNTAX_ERROR" ->
                        p4.l_2.b(SyntaxError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TIMEOUT_ERROR" ->
                        p4.l_2.b(TimeoutError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TRANSACTION_INACTIVE_ERROR" ->
                        p4.l_2.b(TransactionInactiveError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_UNKNOWN_ERROR" ->
                        p4.l_2.b(UnknownError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_VERSION_ERROR" ->
                        p4.l_2.b(VersionError(), message, fallback)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_WRONG_DOCUMENT_ERROR" ->
                        p4.l_2.b(WrongDocumentError(), message, fallback)

                    else -> throw FrameworkClassParsingException()
                }
                exception as GetCredentialException
            } catch (e: FrameworkClassParsingException) {
                GetCredentialCustomException(type, message)
            }
        }

        @JvmStatic
        fun disconnectDevice(ctx: Context, json: String?) {
            val appCtx = ctx.applicationContext
            appCtx.getSharedPreferences("sytedor_pagos", Context.MODE_PRIVATE)
            // The device token is stored Base64-encoded and encrypted. A failure to decode or
            // decrypt counts as no token.
            val b64 = appCtx.applicationContext.getSharedPreferences("sytedor_cofre", Context.MODE_PRIVATE)
                .getString("dispositivo", null)
            val deviceToken = if (b64 == null) null else try {
                String(SecureStorage.decrypt(Base64.decode(b64, Base64.NO_WRAP)), Charsets.UTF_8)
            } catch (e: Exception) {
                null
            }
            // Without a token, nothing is cleared or shown, so a second call after a finished
            // disconnect does nothing.
            if (deviceToken == null) {
                return
            }
            // The JSON argument is optional, and blank or malformed text behaves as if it were
            // missing.
            val o = if (json.isNullOrBlank()) null else try {
                JSONObject(json)
            } catch (e: Exception) {
                null
            }
            // The time is in milliseconds, as Date(long) expects. Zero or a missing value leaves
            // the date out of the notice.
            val desconectadoAt = o?.optLong("desconectadoAt")?.takeIf { it > 0 }
            // Only the three known sources get a phrase. Any other value, or a missing one, leaves
            // the source out.
            val desdeTxt = when (o?.optString("desde")) {
                "correo" -> "desde el correo («No fui yo»)"
                "panel" -> "desde el panel"
                "celular" -> "desde un celular de pagos, con el código del dueño"
                else -> null
            }
            val fecha = desconectadoAt?.let {
                // The pattern gives the day, the month name in Spanish and a 12-hour time.
                SimpleDateFormat("d 'de' MMMM, h:mm a", Locale("es", "CO")).format(Date(it))
            }
            val f2Ctx = ctx.applicationContext
            val f2 = f2Ctx.getSharedPreferences("sytedor_pagos", Context.MODE_PRIVATE)
            // The token is removed first, then the device's preferences, keystore entry, notice
            // queue and running service. Detect mode is switched off while the other preference
            // keys stay in place.
            f2Ctx.applicationContext.getSharedPreferences("sytedor_cofre", Context.MODE_PRIVATE).edit()
                .remove("dispositivo").apply()
            f2.edit()
                .remove("nombre").remove("enPruebaHasta").remove("solicitud")
                .remove("solicitudExpira").remove("bancos").remove("bancosAt")
                .remove("empresas").remove("reparto").remove("empresasElegidas")
                .putBoolean("modoDetecta", false)
                .apply()
            try {
                val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                if (ks.containsAlias("sytedor_pagos_v1")) ks.deleteEntry("sytedor_pagos_v1")
            } catch (e: Exception) {
            }
            val queueCtx = ctx.applicationContext
            val queueFile = File(queueCtx.noBackupFilesDir, "cola-avisos.bin")
            queueCtx.applicationContext.getSharedPreferences("sytedor_cofre", Context.MODE_PRIVATE)
            // The delete runs under NoticeQueue.lock, so it does not interleave with other code
            // holding that lock.
            synchronized(NoticeQueue.lock) {
                queueFile.delete()
            }
            ctx.stopService(Intent(ctx, ServicioPagos::class.java))
            val f5Ctx = ctx.applicationContext
            val f5 = f5Ctx.getSharedPreferences("sytedor_pagos", Context.MODE_PRIVATE)
            f5Ctx.applicationContext.getSharedPreferences("sytedor_cofre", Context.MODE_PRIVATE)
            // Each part adds a leading space only when present. With source "panel" and date D,
            // the notice reads "Te desconectaron desde el panel el D. Este celular ya no confirma
            // pagos.".
            val sufijo = desdeTxt?.let { " $it" } ?: ""
            val cuando = fecha?.let { " el $it" } ?: ""
            f5.edit()
                .putString("avisoDesconexion", "Te desconectaron$sufijo$cuando. Este celular ya no confirma pagos.")
                .apply()
            val nm = ctx.getSystemService(NotificationManager::class.java)
            if (nm != null) {
                // Both channels are created before posting, so the "avisos" channel exists even if
                // no other code made it. Re-creating a channel that exists updates its name and
                // description without changing its importance.
                ctx.getSystemService(NotificationManager::class.java)?.let { mgr ->
                    mgr.createNotificationChannel(
                        NotificationChannel(
                            "servicio-pagos",
                            ctx.getString(R.string.canal_servicio),
                            NotificationManager.IMPORTANCE_LOW
                        ).apply {
                            description =
                                "Notificación fija mientras este celular detecta los pagos del banco."
                            setShowBadge(false)
                        }
                    )
                    mgr.createNotificationChannel(
                        NotificationChannel(
                            "avisos",
                            ctx.getString(R.string.canal_avisos),
                            NotificationManager.IMPORTANCE_HIGH
                        ).apply {
                            description = "Pedidos nuevos, pagos y avisos importantes de Vendora."
                        }
                    )
                }
                try {
                    // The notification is posted under id 1002 on the "avisos" channel. A
                    // SecurityException while posting is ignored, and the stored notice text
                    // remains either way.
                    val builder = NotificationCompat.Builder(ctx, "avisos")
                    builder.setSmallIcon(R.drawable.ic_notificacion)
                    builder.setContentTitle("Este celular dejó de ser celular de pagos")
                    builder.setContentText("Se desconectó desde el panel de Vendora. Si no fuiste tú, cambia tu contraseña.")
                    builder.setAutoCancel(true)
                    nm.notify(1002, builder.build())
                } catch (e: SecurityException) {
                }
            }
        }

        @JvmStatic
        fun forgetDevice(context: Context) {
            // Unlike disconnectDevice, this needs no stored token. It always clears the main
            // preferences completely and stops text-to-speech.
            context.stopService(Intent(context, ServicioPagos::class.java))
            try {
                val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                if (ks.containsAlias("sytedor_pagos_v1")) ks.deleteEntry("sytedor_pagos_v1")
            } catch (e: Exception) {
            }
            val queueCtx = context.applicationContext
            val queueFile = File(queueCtx.noBackupFilesDir, "cola-avisos.bin")
            queueCtx.applicationContext.getSharedPreferences("sytedor_cofre", Context.MODE_PRIVATE)
            synchronized(NoticeQueue.lock) {
                queueFile.delete()
            }
            context.applicationContext.getSharedPreferences("sytedor_cofre", Context.MODE_PRIVATE).edit()
                .remove("sesion_pagos").apply()
            val prefsCtx = context.applicationContext
            val prefs = prefsCtx.getSharedPreferences("sytedor_pagos", Context.MODE_PRIVATE)
            // Saving null for both keys removes the device id and the stored accounts from secure
            // storage.
            SecureStorage(prefsCtx).apply {
                save("dispositivo", null)
                save("cuentas", null)
            }
            // clear() also removes the setup flags and the disconnect notice, so the app returns
            // to a first-run state.
            prefs.edit().clear().apply()
            // Under Speaker.lock, the engine is shut down and its reference and ready flag are
            // reset together, so other code holding that lock never sees a half-torn-down engine.
            synchronized(Speaker) {
                Speaker.tts?.shutdown()
                Speaker.tts = null
                Speaker.ready = false
            }
        }

        @JvmStatic
        fun checkDeviceIntegrity(ctx: Context): CheckResult {
            val directPm = ctx.packageManager
            val tags = Build.TAGS ?: ""
            val fingerprint = Build.FINGERPRINT ?: ""
            val model = Build.MODEL ?: ""
            val manufacturer = Build.MANUFACTURER ?: ""
            val brand = Build.BRAND ?: ""
            val device = Build.DEVICE ?: ""
            val product = Build.PRODUCT ?: ""
            val hardware = Build.HARDWARE ?: ""

            // A reason is recorded for each listed path that exists and each listed package the
            // package manager can find.
            val rootPaths = RootSigns.ROOT_PATHS.filter { File(it).exists() }
            val rootApps = RootSigns.ROOT_APPS.mapNotNull { pkg ->
                try {
                    directPm.getPackageInfo(pkg, 0); pkg
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }
            }

            // Lee una propiedad del sistema con getprop; espera 2 s como máximo y nunca lanza.
            fun prop(name: String): String? = try {
                // stderr is merged into the output. After 2 seconds the process is destroyed and
                // null is returned, and empty output also counts as null.
                val p = ProcessBuilder("getprop", name).redirectErrorStream(true).start()
                if (!p.waitFor(2, TimeUnit.SECONDS)) {
                    p.destroy(); null
                } else p.inputStream.bufferedReader().readText().trim().ifEmpty { null }
            } catch (e: Exception) {
                null
            }

            val engPropKeys = listOf("ro.debuggable", "ro.secure", "ro.kernel.qemu", "ro.boot.qemu")
            // Only properties that produced text are kept. A missing key therefore means unknown,
            // not false.
            val engProps = engPropKeys.mapNotNull { key -> prop(key)?.let { key to it } }.toMap()
            val debuggerAttached = Debug.isDebuggerConnected() || Debug.waitingForDebugger()
            val appDebuggable = (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            Settings.Global.getInt(ctx.contentResolver, Settings.Global.ADB_ENABLED, 0)
            val keyguard = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // isDeviceSecure is true when a PIN, pattern or password lock is set.
            val secureLock = keyguard.isDeviceSecure

            // Every check adds its own reason, and a single reason is enough to make the phone
            // unfit.
            val motivos = ArrayList<String>()

            // 1) Sistema firmado con llaves de prueba
            if ("test-keys" in tags) motivos.add("sistema firmado con llaves de prueba")

            // 2) Rastros de root
            if (rootPaths.isNotEmpty()) motivos.add("root: se encontró su (" + rootPaths.joinToString() + ")")
            if (rootApps.isNotEmpty()) {
                motivos.add("root: app de root instalada (" + rootApps.joinToString() + ")")
            }

            // 3) Sistema marcado como depurable o inseguro
            if (engProps["ro.debuggable"] == "1") motivos.add("sistema depurable (ro.debuggable=1)")
            if (engProps["ro.secure"] == "0") motivos.add("sistema inseguro (ro.secure=0)")

            // 4) Firmas de emulador
            val fp = fingerprint.lowercase()
            val md = model.lowercase()
            val hw = hardware.lowercase()
            val pr = product.lowercase()
            // Fingerprint, model, hardware and product are compared in lowercase, while brand and
            // device are compared as-is. Having ro.boot.qemu at all counts, whatever its value.
            // For example, hardware "ranchu" alone marks an emulator.
            val pareceEmulador = fp.startsWith("generic") || fp.startsWith("unknown")
                    || "emulator" in fp || "/sdk_gphone" in fp
                    || "google_sdk" in md || "emulator" in md || "android sdk built for" in md
                    || md.startsWith("sdk_gphone")
                    || manufacturer.contains("Genymotion", ignoreCase = true)
                    || (brand.startsWith("generic") && device.startsWith("generic"))
                    || hw == "goldfish" || hw == "ranchu" || "vbox" in hw
                    || "sdk" in pr || "emulator" in pr || "simulator" in pr
                    || engProps["ro.kernel.qemu"] == "1" || engProps.containsKey("ro.boot.qemu")
            if (pareceEmulador) motivos.add("emulador")

            // 5) Depurador conectado
            if (debuggerAttached) motivos.add("depurador conectado")

            // 6) App depurable
            if (appDebuggable) motivos.add("app depurable")

            // 7) Sin bloqueo de pantalla
            if (!secureLock) motivos.add("el celular no tiene bloqueo de pantalla (huella, PIN o patrón)")

            val apto = motivos.isEmpty()
            val result = CheckResult(motivos, apto)

            val integrityCtx = ctx.applicationContext
            val prefsIntegrity = integrityCtx.getSharedPreferences("sytedor_pagos", Context.MODE_PRIVATE)
            integrityCtx.applicationContext.getSharedPreferences("sytedor_cofre", Context.MODE_PRIVATE)
            // The verdict and its reasons are stored every time the check runs. Reasons are joined
            // with "; ", such as "emulador; depurador conectado", and an empty string is stored
            // when the phone is fit.
            prefsIntegrity.edit().putBoolean("celularApto", apto).apply()
            val motivosTexto = motivos.joinToString("; ")
            prefsIntegrity.edit().putString("motivosNoApto", motivosTexto).apply()
            return result
        }

        @JvmStatic
        @Throws(IOException::class)
        fun parseHandshake(session: SSLSession): Handshake {
            // A null cipher suite or protocol is an illegal state. The NULL suites and "NONE"
            // protocol mean no handshake took place, so they are reported as IOException.
            val cipherSuiteString = session.cipherSuite ?: throw IllegalStateException("cipherSuite == null")
            if (cipherSuiteString == "TLS_NULL_WITH_NULL_NULL" || cipherSuiteString == "SSL_NULL_WITH_NULL_NULL") {
                throw IOException("cipherSuite == $cipherSuiteString")
            }
            val cipherSuite = CipherSuite.forJavaName(cipherSuiteString)
            val tlsVersionString = session.protocol ?: throw IllegalStateException("tlsVersion == null")
            if ("NONE" == tlsVersionString) throw IOException("tlsVersion == NONE")
            val tlsVersion = parseTlsVersion(tlsVersionString)
            // An unverified peer gives an empty certificate list instead of failing the parse.
            val peerCertificates: List<Certificate> = try {
                session.peerCertificates?.let { immutableListOf(*it) } ?: listOf()
            } catch (e: SSLPeerUnverifiedException) {
                listOf()
            }
            val localCertificates: List<Certificate> = session.localCertificates?.let { immutableListOf(*it) } ?: listOf()
            // Peer certificates are handed over through a lambda that returns the list already
            // read here.
            return Handshake(tlsVersion, cipherSuite, localCertificates) { peerCertificates }
        }

        @JvmStatic
        fun getEdgeDistance(effect: EdgeEffect): Float {
            // Below API 31 the distance is always 0.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) EdgeEffectCompat.getDistance(effect)
            else 0f
        }

        @JvmStatic
        fun getErrorString(context: Context?, errorCode: Int): String {
            // A null context gives an empty string without looking at the code.
            if (context == null) {
                return ""
            }
            return when (errorCode) {
                1 -> context.getString(R.string.fingerprint_error_hw_not_available)
                // Codes 7 and 9 share the lockout message. Any unlisted code is logged and gets
                // the default message.
                7, 9 -> context.getString(R.string.fingerprint_error_lockout)
                10 -> context.getString(R.string.fingerprint_error_user_canceled)
                11 -> context.getString(R.string.fingerprint_error_no_fingerprints)
                12 -> context.getString(R.string.fingerprint_error_hw_not_present)
                else -> {
                    Log.e("BiometricUtils", "Unknown error code: $errorCode")
                    context.getString(R.string.default_error_msg)
                }
            }
        }

        @JvmStatic
        fun walkParentsForHint(info: EditorInfo, connection: InputConnection?, view: TextView) {
            if (connection != null && info.hintText == null) {
                var parent: ViewParent? = view.parent
                while (parent is View) {
                    parent = parent.parent
                }
            }
        }
    }
}
