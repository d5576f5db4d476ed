/*
 * Stand-in for androidx.work.impl.background.greedy.TimeLimiter, which work-runtime 2.8.1 lacks
 * (it came with 2.9). b is its launcher, androidx.work.impl.WorkLauncher (also 2.9), whose f is
 * stopWork(StartStopToken, stopReason).
 */
package i1

import androidx.work.impl.StartStopToken

class d_2(@JvmField val b: Launcher) {
  fun interface Launcher {
    fun f(token: StartStopToken, reason: Int)
  }
}
