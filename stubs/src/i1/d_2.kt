/*
 * Stand-in for androidx.work.impl.background.greedy.TimeLimiter, whose launcher field is private.
 * b is that launcher, the real androidx.work.impl.WorkLauncher.
 */
package i1

import androidx.work.impl.WorkLauncher

class d_2(@JvmField val b: WorkLauncher)
