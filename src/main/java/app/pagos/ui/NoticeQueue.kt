/*
 * The notices read from the business banks that still wait to be sent, kept in cola-avisos.bin in
 * the no-backup files folder, one JSON object a line. Callers hold NoticeQueue.lock around each
 * use, so reads and rewrites from the listener, the service and the screen do not interleave.
 */
package app.pagos.ui

import android.content.Context
import org.json.JSONObject
import java.io.File

class NoticeQueue(context: Context) {

    private val file = File(context.applicationContext.noBackupFilesDir, "cola-avisos.bin")

    // A missing file is an empty queue; a line that does not parse is skipped.
    fun read(): List<JSONObject> {
        if (!file.exists()) return emptyList()
        return file.readLines(Charsets.UTF_8).mapNotNull { line ->
            if (line.isBlank()) {
                null
            } else {
                try {
                    JSONObject(line)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    // JSONObject.toString escapes line breaks inside strings, so each notice stays on one line.
    fun add(notice: JSONObject) {
        file.parentFile?.mkdirs()
        file.appendText(notice.toString() + "\n", Charsets.UTF_8)
    }

    // Rewrites the queue without the notices whose id is given; an emptied queue removes the file.
    fun removeIds(ids: Set<String>) {
        val kept = read().filter { it.optString("id") !in ids }
        if (kept.isEmpty()) {
            file.delete()
            return
        }
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(kept.joinToString("") { it.toString() + "\n" }, Charsets.UTF_8)
        if (!tmp.renameTo(file)) {
            file.writeText(tmp.readText(Charsets.UTF_8), Charsets.UTF_8)
            tmp.delete()
        }
    }

    companion object {
        @JvmField
        val lock = Any()
    }
}
