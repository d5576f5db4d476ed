/*
 * Collects standalone helpers for a payments app: fetching the device's linked phones, creating an
 * attested hardware-backed signing key, checking permissions together with their app ops, building
 * certificate pins, parsing a binary metadata table, and small JSON, cursor and formatting
 * utilities. Backend helpers follow one path: a blocked response disconnects the device before any
 * parsing, then the body goes through parseJsonOrNull and failures through errorMessage.
 * createAttestedKey and generateKeyPair share one keystore alias, so the delete, generate, read
 * order decides whose certificates are returned.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.payments.util

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Binder
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.os.Process
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log

import androidx.core.content.PermissionChecker

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import com.google.android.gms.tasks.TaskCompletionSource

import com.google.android.gms.common.internal.Preconditions

import okhttp3.TlsVersion
import okhttp3.internal.concurrent.Task
import okhttp3.internal.concurrent.TaskQueue
import okhttp3.internal.concurrent.TaskRunner
import okio.ByteString
import okio.ByteString.Companion.toByteString

import androidx.biometric.BiometricPrompt
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.model.WorkSpec
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import sync.SyncResult

import app.sytedor.ApiResponse
import app.notification.BlockReasons
import app.pagos.device.DeviceUtils
import app.pagos.ui.CellPhone
import app.pagos.ui.CreatedKeyInfo
import app.pagos.ui.PagosSync

import java.io.IOException
import java.nio.MappedByteBuffer
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * The label is left-justified and padded to 22 characters, so "send" gets 18 trailing spaces and
 * record text lines up.
 */
fun logMessage(record: Task, source: TaskQueue, label: String) {
    val logger = TaskRunner.logger
    logger.fine("${source.name} ${String.format("%-22s", label)}: ${record.name}")
}

// Waits for the next node to time out and removes it from the queue; returns the head itself
// when the queue stayed empty for the whole idle period.
fun takeDelayed(): u4.e_2? {
    val head = u4.e_2.l!!
    var firstNode = head.f
    if (firstNode == null) {
        val n = System.nanoTime()
        u4.e_2.i.await(u4.e_2.j, TimeUnit.MILLISECONDS)
       // The queue is reread after waking because a node may have arrived during the wait; the
       // head is returned only if it is still empty and at least u4.e_2.k nanoseconds passed,
       // otherwise null tells the caller to loop.
       return if (u4.e_2.l!!.f == null && System.nanoTime() - n >= u4.e_2.k) u4.e_2.l else null
    } else {
        // A node whose g lies 5 ms past System.nanoTime() makes the caller wait up to 5 ms and get
        // null, leaving the node queued.
        val delay = firstNode.g - System.nanoTime()
        if (delay > 0L) {
            u4.e_2.i.await(delay, TimeUnit.NANOSECONDS)
            return null
        }
        // Only a node whose deadline has passed is unlinked, and its own link is cleared.
        u4.e_2.l!!.f = firstNode.f
        firstNode.f = null
        return firstNode
    }
}

/**
 * Returns PERMISSION_HARD_DENIED when the runtime grant is missing, PERMISSION_SOFT_DENIED when it
 * is granted but its app op is not MODE_ALLOWED, and PERMISSION_GRANTED otherwise, including
 * permissions with no app op.
 */
fun checkPermissionOp(context: Context, str:String): Int {

    var permission=str
    val pid = Process.myPid()
    val uid = Process.myUid()
    var packageName = context.packageName
    if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_GRANTED) {
        val operation = AppOpsManager.permissionToOp(permission)
        if (operation != null) {
            // With no package name, the first package for the uid is used; a uid with no packages
            // is a hard denial.
            if (packageName == null) {
                val packageNames = context.packageManager.getPackagesForUid(uid)
                if (packageNames == null || packageNames.size <= 0) {
                    return PermissionChecker.PERMISSION_DENIED
                }
                packageName = packageNames[0]
            }
            val appOpsManager: AppOpsManager?
            var opMode: Int

            // uid came from Process.myUid(), so the uid test always holds and the branch turns on
            // whether packageName is the context's own.
            if (Process.myUid() == uid && context.packageName == packageName) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    appOpsManager = context.getSystemService(AppOpsManager::class.java)
                    val callingUid=Binder.getCallingUid()
                    // On Q and later the op is checked first for the Binder calling uid, with
                    // MODE_IGNORED if the service is missing; only an allowed result reaches the
                    // second check.
                    opMode = appOpsManager?.checkOpNoThrow(operation,callingUid,packageName)?:AppOpsManager.MODE_IGNORED
                    if (opMode == AppOpsManager.MODE_ALLOWED) {
                        // Also check the op for this app's own uid and package
                        opMode = appOpsManager?.checkOpNoThrow(operation,uid,q.e_2.a(context))
                            ?: AppOpsManager.MODE_IGNORED
                    }
                } else {
                    appOpsManager = context.getSystemService(AppOpsManager::class.java)
                    // noteProxyOpNoThrow records the op as well as returning its mode, unlike
                    // checkOpNoThrow.
                    opMode = appOpsManager!!.noteProxyOpNoThrow(operation, packageName)
                }
            } else {
                appOpsManager = context.getSystemService(AppOpsManager::class.java)
                opMode = appOpsManager!!.noteProxyOpNoThrow(operation, packageName)
            }
            // Every mode except MODE_ALLOWED, MODE_IGNORED included, becomes a soft denial.
            return if (opMode != AppOpsManager.MODE_ALLOWED) {
                PermissionChecker.PERMISSION_DENIED_APP_OP
            } else PermissionChecker.PERMISSION_GRANTED
        }
        return PermissionChecker.PERMISSION_GRANTED
    } else {
        return PermissionChecker.PERMISSION_DENIED
    }
}

/**
 * toIndex equal to size passes, as an exclusive end bound; 6 with size 5 throws.
 */
fun checkRangeToIndex(toIndex: Int,size:Int) {
    if (toIndex > size) throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
}

/**
 * Failures while deleting old entries or reading the security level are swallowed, while errors
 * from the final generation or from reading the certificate and public key propagate.
 */
fun createAttestedKey(
    context: Context,
    attestationChallenge: ByteArray
): CreatedKeyInfo {
    // Borrar cualquier llave antigua del mismo alias
    try {
        // Removing the old entry first ensures the certificates read below belong to the key made
        // with this challenge.
        val ks = java.security.KeyStore.getInstance("AndroidKeyStore")
        ks.load(null)
        if (ks.containsAlias("sytedor_pagos_v1")) {
            ks.deleteEntry("sytedor_pagos_v1")
        }
    } catch (_: Exception) {}
    val strongbox = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
    } else false
    if (strongbox) {
        try {
            generateKeyPair(attestationChallenge, true)
        } catch (e: Exception) {
            // StrongBox falló. Reintentar sin él.
            try {
                // The alias is cleared again so the non-StrongBox retry starts from the same empty
                // state.
                val ks = java.security.KeyStore.getInstance("AndroidKeyStore")
                ks.load(null)
                if (ks.containsAlias("sytedor_pagos_v1")) {
                    ks.deleteEntry("sytedor_pagos_v1")
                }
            } catch (_: Exception) {}
            generateKeyPair(attestationChallenge, false)
        }
    } else {
        generateKeyPair(attestationChallenge, false)
    }
    // Leer cadena de certificados
    val ks = java.security.KeyStore.getInstance("AndroidKeyStore")
    ks.load(null)
    val chain = ks.getCertificateChain("sytedor_pagos_v1")
    val chainB64 = chain?.map { cert ->
        java.util.Base64.getEncoder().encodeToString(cert.encoded)
    } ?: emptyList()
    // Llave pública
    val pub = ks.getCertificate("sytedor_pagos_v1").publicKey
    val publicKeyB64 = java.util.Base64.getEncoder().encodeToString(pub.encoded)
    // Nivel de seguridad real
    val securityLabel = try {
        val keyStore = java.security.KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val kspec = keyStore.getKey("sytedor_pagos_v1", null).let { k ->
            val factory = java.security.KeyFactory.getInstance(
                (k as java.security.PrivateKey).algorithm, "AndroidKeyStore"
            )
            factory.getKeySpec(k, android.security.keystore.KeyInfo::class.java)
        }
        // From Android S the exact level is read, separating StrongBox from a TEE; an unrecognised
        // constant reports "desconocido".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when (kspec.securityLevel) {
                android.security.keystore.KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "tee"
                android.security.keystore.KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
                android.security.keystore.KeyProperties.SECURITY_LEVEL_SOFTWARE -> "software"
                else -> "desconocido"
            }
        } else {
            // Before S only isInsideSecureHardware exists, so a StrongBox key is labelled "tee"
            // here.
            @Suppress("DEPRECATION")
            if (kspec.isInsideSecureHardware) "tee" else "software"
        }
    } catch (e: Exception) {
        "desconocido"
    }
    return CreatedKeyInfo(publicKeyB64, chainB64, securityLabel)
}

/**
 * Generates a P-256 key usable only for signing with SHA-256, with the challenge embedded in its
 * attestation certificate.
 */
fun generateKeyPair(challenge: ByteArray, strongbox: Boolean) {
    val builder = KeyGenParameterSpec.Builder(
        "sytedor_pagos_v1",
        KeyProperties.PURPOSE_SIGN
    )
        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        .setAttestationChallenge(challenge)
    // The StrongBox request is skipped below Android P; where StrongBox is unavailable generation
    // throws, which createAttestedKey catches to retry without it.
    if (strongbox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        builder.setIsStrongBoxBacked(true)
    }
    val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
    kpg.initialize(builder.build())
    kpg.generateKeyPair()
}

fun WorkSpec.toIdentifier(): WorkGenerationalId = WorkGenerationalId(id, generation)

/**
 * Every exit returns a SyncResult, carrying the phone list on success and null on block or
 * failure.
 */
fun fetchCellphones(context: Context): SyncResult {
    val resp = PagosSync.sendSignedRequest(
        context = context, method = "GET", path = "/api/pagos/dispositivo/yo/celulares", jsonBody = "",
    )
    // The device is disconnected before any parsing, the same check handleUnauthorized makes.
    if (BlockReasons.isBlocked(resp.body, resp.code)) {
        DeviceUtils.disconnectDevice(context, resp.body)
        return SyncResult(null)
    }
    val json = parseJsonOrNull(resp.body)
    val arr = json?.optJSONArray("celulares")
    // A 200 whose body lacks a "celulares" array fails just like a non-success status.
    if (!resp.isSuccessful || arr == null) {
        errorMessage(
            resp, json
        )
        return SyncResult(null)
    }
    // Absent or empty "nombre" becomes "Celular de pagos", and absent or zero "ultimaSenal"
    // becomes null rather than 0.
    val list=(0 until arr.length()).map { arr.getJSONObject(it) }
        .map { o ->
            CellPhone(
                id = o.optString("id"),
                name = o.optString("nombre").ifEmpty { "Celular de pagos" },
                brand = o.optString("marca"),
                lastSignal = o.optLong("ultimaSenal").takeIf { it > 0 },
                green = o.optBoolean("verde"),
                current = o.optBoolean("este"),
            )
        }
    return SyncResult(list)
}

/**
 * Both callbacks default to doing nothing, so subclasses override only what they need.
 */
abstract class BiometricListener {
    open fun onAuthenticationError(text: CharSequence?) {}

    open fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {}
}

/**
 * The result is cast to SafeParcelable, so a creator of another type throws ClassCastException.
 */
fun unmarshalParcelable(bytes: ByteArray, creator: Parcelable.Creator<*>): SafeParcelable {
        Preconditions.checkNotNull(creator)
        val parcel = Parcel.obtain()
        parcel.unmarshall(bytes, 0, bytes.size)
        // unmarshall leaves the read position at the end, so it is rewound before the creator
        // reads.
        parcel.setDataPosition(0)
        val createdFromParcel = creator.createFromParcel(parcel)
        parcel.recycle()
        return createdFromParcel as SafeParcelable
}

/**
 * A non-empty "error" field from the server wins, then code 0 is read as no connection, and any
 * other code, such as 503, yields a retry message naming it.
 */
fun errorMessage(response: ApiResponse, json: JSONObject?): String {
    val text = json?.optString("error")?.takeIf { it.isNotEmpty() }
    if (text != null) return text
    if (response.code == 0) return "No hay conexión con PagoRed. Revisa tu internet."
    return "PagoRed no respondió (${response.code}). Inténtalo de nuevo."
}

/**
 * Null, blank, malformed or non-object bodies such as a top-level array all give null, so callers
 * need only a null check.
 */
fun parseJsonOrNull(body: String?): JSONObject? {
    return try {
        if (body.isNullOrBlank()) null else JSONObject(body)
    } catch (_: Exception) {
        null
    }
}

/**
 * Matching is exact and case-sensitive, so "TLSv1.0" throws IllegalArgumentException.
 */
fun parseTlsVersion(tlsVersion: String): TlsVersion {
    when (tlsVersion) {
        "TLSv1.3" -> return TlsVersion.TLS_1_3
        "TLSv1.2" -> return TlsVersion.TLS_1_2
        "TLSv1.1" -> return TlsVersion.TLS_1_1
        "TLSv1" -> return TlsVersion.TLS_1_0
        "SSLv3" -> return TlsVersion.SSL_3_0
        else -> throw IllegalArgumentException("Unexpected TLS version: $tlsVersion")
    }
}

/**
 * Rounds half away from zero and right-aligns in six characters; 1_234_567 ns gives (1_234_567 +
 * 500_000) / 1_000_000 = 1, shown as "  1 ms".
 */
fun formatDuration(ns: Long): String {
    return String.format("%6s", when {
        // Thresholds sit at 999_500 so values that would round to 1000 move up a unit: 999_499 ns
        // shows "999 µs", 999_500 ns shows "1 ms". Negative branches subtract the half, so -1_500
        // ns gives -2 µs. The seconds unit carries a trailing space to match the width of "ms".
        ns <= -999_500_000L -> "${(ns - 500_000_000L) / 1_000_000_000} s "
        ns <= -999_500L -> "${(ns - 500_000L) / 1_000_000} ms"
        ns <= 0L -> "${(ns - 500L) / 1_000} \u00b5s"
        ns < 999_500L -> "${(ns + 500L) / 1_000} \u00b5s"
        ns < 999_500_000L -> "${(ns + 500_000L) / 1_000_000} ms"
        else -> "${(ns + 500_000_000L) / 1_000_000_000} s "
    })
}

/**
 * The directory holds a 16-bit count after four skipped bytes, then six more skipped bytes and
 * 16-byte entries of tag, skipped word, offset, skipped word; duplicate() leaves the caller's
 * position and order untouched.
 */
fun readMetadata(fb: MappedByteBuffer): n0.b_2 {
    val bb = fb.duplicate().order(java.nio.ByteOrder.BIG_ENDIAN)
    bb.position(bb.position() + 4)
    // The count is read unsigned and more than 100 entries is rejected.
    val numFields = bb.getShort().toInt() and 0xFFFF
    if (numFields > 100) throw IOException("Cannot read metadata.")
    bb.position(bb.position() + 6)
    var metadataList = -1L
    for (i in 0 until numFields) {
        val key = bb.getInt(); bb.position(bb.position() + 4)
        val offset = bb.getInt().toLong() and 0xFFFFFFFFL; bb.position(bb.position() + 4)
        // 'meta' table tag
        if (1835365473 == key) {
            metadataList = offset
            break
        }
    }
    if (metadataList == -1L) throw IOException("Cannot read metadata.")
    bb.position(bb.position() + (metadataList - bb.position()).toInt())
    bb.position(bb.position() + 12)
    // After 12 skipped bytes comes an unsigned record count, then 12-byte records of id, offset
    // from the table start, and an ignored length.
    val numRecords = bb.getInt().toLong() and 0xFFFFFFFFL
    for (j in 0 until numRecords) {
        val recordId = bb.getInt()
        val offset = bb.getInt().toLong() and 0xFFFFFFFFL
        bb.getInt()
        // 'Emji' or 'emji' record
        if (1164798569 == recordId || 1701669481 == recordId) {
            // An offset of 40 in a table at 1_000 moves to 1_040.
            bb.position((offset + metadataList).toInt())
            val reader = n0.b_2()
            reader.f = bb.order(java.nio.ByteOrder.LITTLE_ENDIAN)
            // The int at the position is relative to it, so 12 stored at 1_040 puts the root at
            // 1_052; reader.d is the root minus the int at the root.
            val rootTable = bb.getInt(bb.position()) + bb.position()
            reader.c = rootTable
            reader.d = rootTable - bb.getInt(rootTable)
            reader.e = bb.getShort(reader.d).toInt()
            return reader
        }
    }
    throw IOException("Cannot read metadata."); }

// A non-positive status code means success; otherwise the task fails with an API exception.
fun completeWithStatus(status: Status, result: Any?, completion: TaskCompletionSource<Any?>) {
    if (status.statusCode <= 0) {
        completion.setResult(result)
        return
    }
    // The b2.j_2 variant is used when status.e is set, and the exception goes to completion.a.l
    // instead of completion.a.
    val exception: ApiException = if (status.resolution != null) ResolvableApiException(status) else ApiException(status)
    completion.setException(exception)
}

/**
 * Returns true after disconnecting the device so callers can stop processing; false leaves the
 * response for normal handling.
 */
fun handleUnauthorized(context: Context, response: ApiResponse): Boolean {
    if (!BlockReasons.isBlocked(response.body, response.code)) return false
    DeviceUtils.disconnectDevice(context, response.body)
    return true
}

/**
 * Tries the exact name, then the name in backticks, so a column reported with quoting still
 * matches.
 */
fun getColumnIndexOrThrow(c: Cursor, name: String): Int {
    var index = c.getColumnIndex(name)
    if (index < 0) {
        index = c.getColumnIndex("`$name`")
    }
    if (index >= 0) {
        return index
    }

    // Column names serve only the error message; if reading them fails it is logged and "unknown"
    // used, so the IllegalArgumentException is still thrown.
    val availableColumns = try {
        c.columnNames.joinToString()
    } catch (e: Exception) {
        Log.d("RoomCursorUtil", "Cannot collect column names for debug purposes", e)
        "unknown"
    }

    throw IllegalArgumentException("column '$name' does not exist. Available columns: $availableColumns")
}

fun CoroutineContext.Element.minusKey(key: CoroutineContext.Key<*>): CoroutineContext = if (this.key == key) EmptyCoroutineContext else this

/**
 * Only the encoded public key is hashed, so a reissued certificate with the same key yields the
 * same value and the same sha256Pin.
 */
fun publicKeyHash(certificate: X509Certificate): ByteString {
    return certificate.publicKey.encoded.toByteString().sha256()
}

fun sha256Pin(certificate: X509Certificate): String {
    return "sha256/${publicKeyHash(certificate).base64()}"
}

fun CoroutineContext.Element.plus(context:CoroutineContext):CoroutineContext=(this as CoroutineContext).plus(context)
