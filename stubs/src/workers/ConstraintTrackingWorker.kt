/*
 * Stand-in for androidx.work.impl.workers.ConstraintTrackingWorker (work-runtime 2.8.1), whose
 * members used here are private: h is its lock, i its areConstraintsUnmet flag and j its future.
 */
package workers

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture

class ConstraintTrackingWorker {
  @JvmField val h = Any()

  @Volatile @JvmField var i = false

  @JvmField val j: SettableFuture<ListenableWorker.Result> = SettableFuture.create()
}
