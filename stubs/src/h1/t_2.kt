/*
 * Stand-in for androidx.work.impl.WorkerWrapper (work-runtime 2.8.1): r_2 is its package-private
 * mWorkerResultFuture, the future of the worker's result.
 */
package h1

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture

class t_2(@JvmField val r_2: SettableFuture<ListenableWorker.Result>)
