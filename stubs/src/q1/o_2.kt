/*
 * Stand-in for androidx.work.impl.utils.WorkForegroundRunnable (work-runtime 2.8.1): c is its
 * package-private mFuture and f its package-private mWorker.
 */
package q1

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture

class o_2(@JvmField val c: SettableFuture<Void>, @JvmField val f: ListenableWorker)
