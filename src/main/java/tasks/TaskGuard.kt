/*
 * What PagosTask kind 0 holds while its task runs, released when the task ends.
 */
package tasks

fun interface TaskGuard {
  fun release()
}
