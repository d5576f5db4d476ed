/*
 * Holds a prefixed log tag and the SQLite sidecar suffixes that sit beside a database file.
 */
package app.core

import work.WorkLog

object DatabaseFilesHelper {
    @JvmField
    val TAG: String = WorkLog.tagWithPrefix("WrkDbPathHelper")

    @JvmField
    val SIDECAR_SUFFIXES = arrayOf("-journal", "-shm", "-wal")
}
