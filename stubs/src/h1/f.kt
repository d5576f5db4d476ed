/*
 * Stand-in for androidx.work.impl.Processor (work-runtime 2.8.1): k is its private mLock and j its
 * private mOuterListeners, the execution listeners it tells when a work finishes.
 */
package h1

import androidx.work.impl.ExecutionListener

class f {
  @JvmField val k = Any()

  @JvmField val j: MutableList<ExecutionListener> = ArrayList()
}
