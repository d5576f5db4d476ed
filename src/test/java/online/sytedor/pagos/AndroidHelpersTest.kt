/*
 * The helpers that need the phone, and the kinds of the task classes that run WorkManager's parts.
 */
package online.sytedor.pagos

import android.app.*
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Typeface
import android.net.Uri
import android.os.*
import androidx.core.content.PermissionChecker
import androidx.core.content.res.ResourcesCompat
import androidx.core.provider.FontsContractCompat.FontInfo
import androidx.room.util.TableInfo
import androidx.sqlite.db.*
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.work.*
import androidx.work.impl.*
import androidx.work.impl.constraints.ConstraintListener
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.*
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.core.PagosTask as CoreTask
import app.pagos.device.DeviceUtils
import app.pagos.ui.CellPhone
import app.parcel.ParcelCreator
import app.payments.util.*
import app.sytedor.ApiResponse
import app.sytedor.SecureStorage
import com.google.android.gms.common.api.*
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter as W
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.common.util.concurrent.ListenableFuture
import okhttp3.CertificatePinner
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import sync.SyncResult
import tasks.PagosTask
import java.util.concurrent.Semaphore
import androidx.work.impl.WorkLauncher
import androidx.work.WorkerParameters
import java.io.*
import java.nio.*
import java.nio.channels.FileChannel
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Extends AppTestBase, so every test runs with the loopback server, the keystore and a secure
 * screen lock already set up. Most tests call the helpers directly, while task kinds 8 and 11
 * drive a real PagosActivity.
 */
class AndroidHelpersTest : AppTestBase() {

    /**
     * Runs each task on the calling thread, so the WorkManager executors and the tracker finish
     * before the next line and no assertion has to wait.
     */
    private val direct = Executor { it.run() }

    @Test
    fun secureStorageAndParcels() {
        // The value is loaded back through a second SecureStorage instance, which shows that it is
        // kept in preferences and not in the object, and that non-ASCII text round-trips.
        val s = SecureStorage(app)
        s.save("clave", "valor ñ")
        val raw = s.prefs.getString("clave", null)!!
        assertEquals("valor ñ", SecureStorage(app).load("clave"))
        // Stores a copy of the saved string with its last four characters altered. Loading that
        // copy must give null rather than throw.
        s.prefs.edit().putString("otra", raw.dropLast(4) + "AAA=").commit()
        // Saving null removes the key, as the contains check confirms. It does not store an empty
        // value.
        s.save("clave", null)
        assertEquals(listOf(null, null, false), listOf(s.load("otra"), s.load("clave"), s.prefs.contains("clave")))

        // Each parcel starts with an object header and a field 2 holding 7, then has whatever the
        // caller writes, and is rewound so createFromParcel reads from the start. The readers must
        // skip the unknown field 2.
        fun parcel(write: (Parcel) -> Unit) = Parcel.obtain().apply {
            val start = W.beginObjectHeader(this)
            W.writeInt(this, 2, 7)
            write(this)
            W.finishObjectHeader(this, start)
            setDataPosition(0)
        }
        val bundle = Bundle().apply { putString("k", "v") }
        fun bundleOf(p: Parcel) = (ParcelCreator(0).createFromParcel(p) as app.parcel.d_2).bundle?.getString("k")
        fun flagOf(p: Parcel) = (ParcelCreator(1).createFromParcel(p) as p2.o0_2).value
        // When field 1 is missing, the bundle read gives null and the flag gives false, so absent
        // fields fall back to defaults.
        assertEquals(listOf("v", null), listOf(bundleOf(parcel { W.writeBundle(it, 1, bundle, false) }), bundleOf(parcel {})))
        assertEquals(listOf(true, false), listOf(flagOf(parcel { W.writeBoolean(it, 1, true) }), flagOf(parcel {})))
    }

    @Test
    fun sqliteSchemaReaders() {
        // No database name is given, so the helper opens an in-memory database. The callback
        // creates nothing because the tables are made by hand below.
        val config = SupportSQLiteOpenHelper.Configuration.builder(app).callback(object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) {}
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }).build()
        val db = FrameworkSQLiteOpenHelperFactory().create(config).writableDatabase
        db.execSQL("CREATE TABLE p(a INTEGER, b INTEGER, PRIMARY KEY(a, b))")
        db.execSQL("CREATE TABLE q(x INTEGER PRIMARY KEY)")
        // The first foreign key lists its columns in reverse order (pb, pa to b, a), so the reader
        // has to keep each column's sequence within its key.
        db.execSQL("CREATE TABLE c(pa INTEGER, pb INTEGER, qx INTEGER, FOREIGN KEY(pb, pa) REFERENCES p(b, a), FOREIGN KEY(qx) REFERENCES q(x))")
        db.execSQL("CREATE UNIQUE INDEX ix ON c(pb DESC, pa)")
        db.execSQL("CREATE INDEX ex ON c(pa + 1, qx)")

        val fk = db.query("PRAGMA foreign_key_list(`c`)")
        // As the expected list shows, SQLite gives the qx key id 0 and the two-column key id 1,
        // with sequences 0 and 1.
        val keys = DeviceUtils.readForeignKeys(fk).map { "${it.id}.${it.sequence} ${it.from}>${it.to}" }
        // fk.isClosed is appended to the list, and its value false shows that readForeignKeys
        // leaves the cursor open for the caller.
        assertEquals(listOf("0.0 qx>x", "1.0 pb>b", "1.1 pa>a", false), keys + fk.isClosed)
        // The boolean passed in is used as the index's unique flag. Column order and the DESC
        // ordering are kept as declared.
        assertEquals(TableInfo.Index("ix", true, listOf("pb", "pa"), listOf("DESC", "ASC")), DeviceUtils.readIndexInfo(db, "ix", true))
        // The expression column and the rowid are left out.
        assertEquals(TableInfo.Index("ex", false, listOf("qx"), listOf("ASC")), DeviceUtils.readIndexInfo(db, "ex", false))

        val cursor = MatrixCursor(arrayOf("a", "`b`"))
        // Looking up "b" still finds the backquoted column. A missing name throws with a message
        // that lists the columns as they are actually named.
        assertEquals(listOf(0, 1), listOf(getColumnIndexOrThrow(cursor, "a"), getColumnIndexOrThrow(cursor, "b")))
        assertEquals("column 'c' does not exist. Available columns: a, `b`",
            assertThrows(IllegalArgumentException::class.java) { getColumnIndexOrThrow(cursor, "c") }.message)
    }

    @Test
    fun fontsCredentialsAndBiometricTexts() {
        // Font creation is stubbed out to return null, so only the weight-and-italic scoring in
        // findBestMatch is tested.
        val utils = object : DeviceUtils() {
            override fun isAvailable() = true
            override fun createFromFontFamily(c: android.content.Context, e: androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry,
                r: android.content.res.Resources, s: Int) = null
            override fun createFromFontInfos(c: android.content.Context, f: Array<FontInfo>, s: Int) = null
            override fun getView(id: Int) = null
        }
        val uri = Uri.parse("content://fuentes/1")
        // FontInfo takes uri, ttc index, weight, italic and result code. Style 0 asks for weight
        // 400 upright: both 400 upright fonts score 0 and index 2 wins the tie. An empty array
        // gives null.
        val fonts = listOf(600 to true, 700 to false, 400 to false, 400 to false).map { FontInfo(uri, 0, it.first, it.second, 0) }.toTypedArray()
        // Wanted 700 italic: 700 upright scores 1, 600 italic 200; equal scores keep the first.
        assertEquals(listOf(fonts[1], fonts[2], null), listOf(utils.findBestMatch(fonts, 3), utils.findBestMatch(fonts, 0), utils.findBestMatch(arrayOf(), 0)))

        // parseGoogleIdCredential reads entries under this key prefix. The display name is left
        // out here, so it comes back null.
        val key = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_"
        val data = Bundle().apply {
            putString(key + "ID", "dueno@tienda.example")
            putString(key + "ID_TOKEN", "a.b.c")
            putParcelable(key + "PROFILE_PICTURE_URI", uri)
        }
        val c = DeviceUtils.parseGoogleIdCredential(data)
        assertEquals(listOf("dueno@tienda.example", "a.b.c", uri, null), listOf(c.id, c.idToken, c.profilePictureUri, c.displayName))
        data.remove(key + "ID_TOKEN")
        // Without an ID_TOKEN entry, parsing fails with GoogleIdTokenParsingException, whose cause
        // is a NullPointerException.
        assertTrue(assertThrows(GoogleIdTokenParsingException::class.java) { DeviceUtils.parseGoogleIdCredential(data) }.cause is NullPointerException)

        // With no context the text is empty. The biometric error codes 1 and 7 map to their own
        // Spanish texts, and an unknown code such as 42 falls back to a generic one.
        assertEquals(
            listOf("", "El sensor de huella no está disponible.", "Demasiados intentos. Inténtalo más tarde.", "Error desconocido."),
            listOf(null to 1, app to 1, app to 7, app to 42).map { DeviceUtils.getErrorString(it.first, it.second) },
        )
    }

    @Test
    fun paymentUtilsHelpers() {
        // Creates the key that is read back below under the alias sytedor_pagos_v1 from the
        // keystore installed by AppTestBase.
        createAttestedKey(app, ByteArray(8))
        val cert = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getCertificate("sytedor_pagos_v1") as X509Certificate
        // sha256Pin has to produce the same string as OkHttp's CertificatePinner.pin, which is
        // "sha256/" followed by the base64 SHA-256 of the certificate's public key info.
        assertEquals(CertificatePinner.pin(cert), sha256Pin(cert))

        // A font whose 'meta' table at 1000 has an 'Emji' record 40 bytes in; the root offset there is 12.
        fun font(metaTag: String) = File.createTempFile("fuente", ".ttf").apply {
            val bb = ByteBuffer.allocate(1100).putInt(0x10000).putShort(2).position(12)
            bb.put("head".toByteArray()).putInt(0).putInt(200).putInt(0).put(metaTag.toByteArray()).putInt(0).putInt(1000).putInt(0)
            bb.position(1012)
            bb.putInt(2).put("xxxx".toByteArray()).putInt(0).putInt(0).put("Emji".toByteArray()).putInt(40).putInt(0)
            bb.order(ByteOrder.LITTLE_ENDIAN).putInt(1040, 12).putInt(1052, 8).putShort(1044, 6)
            writeBytes(bb.array())
            deleteOnExit()
        }
        // Maps the whole file read-only. The mapped buffer stays valid after use() closes the
        // channel.
        fun map(f: File) = FileChannel.open(f.toPath()).use { it.map(FileChannel.MapMode.READ_ONLY, 0, f.length()) }
        val reader = readMetadata(map(font("meta")))
        assertEquals(listOf(1052, 1044, 6, ByteOrder.LITTLE_ENDIAN), listOf(reader.c, reader.d, reader.e, reader.f!!.order()))
        // Here the second table tag is not "meta", and readMetadata throws IOException instead of
        // returning a reader.
        assertThrows(IOException::class.java) { readMetadata(map(font("name"))) }

        val fine = "android.permission.ACCESS_FINE_LOCATION"
        // Before any grant the result is PERMISSION_DENIED. After the grant it is 0, which is
        // granted. With the location app-op set to ignored, the result becomes DENIED_APP_OP even
        // though the permission is still granted.
        val results = mutableListOf(checkPermissionOp(app, fine))
        shadowOf(app).grantPermissions(fine, "android.permission.INTERNET")
        results += listOf(checkPermissionOp(app, "android.permission.INTERNET"), checkPermissionOp(app, fine))
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.permissionToOp(fine)!!, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        results += checkPermissionOp(app, fine)
        assertEquals(listOf(PermissionChecker.PERMISSION_DENIED, 0, 0, PermissionChecker.PERMISSION_DENIED_APP_OP), results)

        // A success status puts "r" in the task's result. A failing status becomes an
        // ApiException, and only a status that carries a PendingIntent becomes a
        // ResolvableApiException.
        fun complete(status: Status) = TaskCompletionSource<Any?>().also { completeWithStatus(status, "r", it) }.task
        val failed = complete(Status(15)).exception as ApiException
        val pi = PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        assertEquals(listOf("r", 15, false, true), listOf(complete(Status(0)).result, failed.statusCode, failed is ResolvableApiException,
            complete(Status(6, "resolver", pi)).exception is ResolvableApiException))

        // Null, blank, malformed text and a JSON array all give null. Only a JSON object parses.
        assertEquals(listOf(null, null, null, null, 1), listOf(null, " ", "{x", "[1]", "{\"a\":1}").map { parseJsonOrNull(it)?.getInt("a") })
        // A non-empty "error" text from the body wins. Code 0 gives the no-connection message. An
        // empty error with 503 gives the retry message with the code in it.
        fun error(body: String?, code: Int) = errorMessage(ApiResponse(body, code), parseJsonOrNull(body))
        assertEquals(
            listOf("Sin permiso.", "No hay conexión con PagoRed. Revisa tu internet.", "PagoRed no respondió (503). Inténtalo de nuevo."),
            listOf(error("{\"error\":\"Sin permiso.\"}", 403), error(null, 0), error("{\"error\":\"\"}", 503)),
        )
    }

    /**
     * PagosTask picks its action from kind and casts target and argument to match it. Each call
     * below checks one kind.
     */
    private fun run(target: Any, kind: Int, argument: Any) = PagosTask(target, kind, argument).run()

    @Test
    fun taskKindsRunOnTheirClasses() {
        val seen = mutableListOf<Any?>()
        val guard = Semaphore(0)
        // Kind 0 releases the semaphore even when the runnable throws, and the exception still
        // reaches the caller.
        assertThrows(IllegalStateException::class.java) { run(guard, 0, Runnable { error("falla") }) }
        if (guard.tryAcquire()) seen += "released"
        val id = WorkGenerationalId("w", 2)
        val token = StartStopToken(id)
        // With kind 1, the listener added here receives the work id and false.
        run(h1.f().apply { j += ExecutionListener { w, again -> seen += "$w $again" } }, 1, id)
        // With kind 3, stopWork is called with the token and reason 3.
        run(i1.d_2(object : WorkLauncher {
            override fun startWork(workSpecId: StartStopToken, runtimeExtras: WorkerParameters.RuntimeExtras?) {}
            override fun stopWork(workSpecId: StartStopToken, reason: Int) { seen += "$workSpecId $reason" }
        }), 3, token)
        val tracker = object : ConstraintTracker<Any?>(app, WorkManagerTaskExecutor(direct)) {
            override fun readSystemState(): Any? = "red"
            override fun startTracking() {}
            override fun stopTracking() {}
        }
        // The state is set before kind 4 runs, so each listener gets "green" and not
        // readSystemState's "red". The same listener appears twice in the list and is called
        // twice.
        tracker.state = "green"
        val listener = object : ConstraintListener<Any?> {
            override fun onConstraintChanged(newValue: Any?) { seen += newValue }
        }
        run(listOf(listener, listener), 4, tracker)
        // Kind 6 passes the typeface to onFontRetrieved.
        run(object : ResourcesCompat.FontCallback() {
            override fun onFontRetrieved(typeface: Typeface) { seen += typeface }
            override fun onFontRetrievalFailed(reason: Int) {}
        }, 6, Typeface.MONOSPACE)
        assertEquals(listOf("released", "$id false", "$token 3", "green", "green", Typeface.MONOSPACE), seen)

        val running = SettableFuture.create<ListenableWorker.Result>()
        val expedited = SettableFuture.create<Any>()
        // While the first future is still pending, kind 2 leaves the second one alone. Once the
        // first is cancelled, the second is cancelled too.
        run(h1.t_2(running), 2, expedited)
        assertFalse(expedited.isCancelled)
        running.cancel(true)
        run(h1.t_2(running), 2, expedited)
        assertTrue(expedited.isCancelled)

        val info = ForegroundInfo(1, Notification.Builder(app, "c").build())
        val work = SettableFuture.create<Void>()
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct,
            WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> work }, { _, _, _ -> work })
        val worker = object : ListenableWorker(app, params) {
            override fun startWork(): ListenableFuture<Result> = SettableFuture.create()
            override fun getForegroundInfoAsync() = SettableFuture.create<ForegroundInfo>().apply { set(info) }
        }
        val foreground = SettableFuture.create<Any?>()
        val cancelled = SettableFuture.create<Any?>()
        // While the work future is pending, kind 5 fills the target with the worker's
        // ForegroundInfo. After the work is cancelled, the target is cancelled instead.
        run(q1.o_2(work, worker), 5, foreground)
        work.cancel(true)
        run(q1.o_2(work, worker), 5, cancelled)
        assertEquals(listOf(info, true), listOf(foreground.get(), cancelled.isCancelled))

        val inner = SettableFuture.create<ListenableWorker.Result>().apply { set(ListenableWorker.Result.success()) }
        val met = workers.ConstraintTrackingWorker()
        // The two workers differ only in the flag set by apply. The assertions show one passes the
        // inner success through and the other retries.
        val unmet = workers.ConstraintTrackingWorker().apply { i = true }
        run(met, 7, inner)
        run(unmet, 7, inner)
        assertEquals(listOf(ListenableWorker.Result.success(), ListenableWorker.Result.retry()), listOf(met.j.get(), unmet.j.get()))

        val a = open()
        val phones = listOf(CellPhone("d1", "Caja", "Marca", null, true, true))
        val others = listOf<CellPhone>()
        // Kind 8 sets devices and draws the list. Kind 11 with a list replaces devices and
        // redraws. Kind 11 with null keeps the old devices. After finish, kind 11 changes neither
        // the devices nor the view.
        run(a, 8, phones)
        val drawn = a.rootScroll.getChildAt(0)
        val states = mutableListOf<Any?>(a.devices)
        run(a, 11, SyncResult(others))
        states.addAll(listOf(a.devices, a.rootScroll.getChildAt(0) === drawn))
        run(a, 11, SyncResult(null))
        a.finish()
        val last = a.rootScroll.getChildAt(0)
        run(a, 11, SyncResult(phones))
        states.addAll(listOf(a.devices, a.rootScroll.getChildAt(0) === last))
        assertEquals(listOf(phones, others, false, others, true), states)
    }

    @Test
    fun workRescheduleCancelsThenSchedulesTheDatabasesWork() {
        // The final true makes WorkDatabase use an in-memory test database, and the direct
        // executor runs its queries inline.
        val db = WorkDatabase.create(app, direct, androidx.work.SystemClock(), true)
        val spec = WorkSpec(UUID.randomUUID().toString(), "online.sytedor.pagos.Trabajo")
        db.workSpecDao().insertWorkSpec(spec)
        val calls = mutableListOf<String>()
        val scheduler = object : Scheduler {
            override fun schedule(vararg workSpecs: WorkSpec) { calls += "schedule " + workSpecs.joinToString { it.id } }
            override fun cancel(workSpecId: String) { calls += "cancel $workSpecId" }
            override fun hasLimitedSchedulingSlots() = true
        }
        // For the spec it is given, the task asks each scheduler to cancel first and then
        // schedule.
        CoreTask(listOf(scheduler), spec, Configuration.Builder().build(), db, 0).run()
        assertEquals(listOf("cancel ${spec.id}", "schedule ${spec.id}"), calls)
    }
}
