/*
 * Holds a prefixed log tag and the SQLite sidecar suffixes that sit beside a database file.
 */
package app.core

import androidx.work.Logger

object DatabaseFilesHelper {
    @JvmField
    val TAG: String = Logger.tagWithPrefix("WrkDbPathHelper")

    @JvmField
    val SIDECAR_SUFFIXES = arrayOf("-journal", "-shm", "-wal")
}
