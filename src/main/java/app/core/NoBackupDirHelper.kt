/*
 * Returns the context's no-backup files directory, taken straight from Android.
 */
package app.core

import android.content.Context

import java.io.File

object NoBackupDirHelper {
    fun noBackupDirectory(context: Context): File {

        return context.noBackupFilesDir
    }
}
