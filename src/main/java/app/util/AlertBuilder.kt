/*
 * The app's dialog builder: the framework's AlertDialog.Builder, which needs no library resources.
 */
package app.util

import android.app.AlertDialog
import android.content.Context

class AlertBuilder(context: Context) : AlertDialog.Builder(context)
