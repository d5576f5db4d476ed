/*
 * Stand-in for okio.AsyncTimeout (okio 3.6.0). The watchdog queue that
 * app.payments.util.takeDelayed walks is private in the library: the queue's head, each node's
 * next link and deadline, the lock and its condition, and the idle period. Only those members.
 */
package u4

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

class e_2 {

    /** AsyncTimeout.next: the following node in the queue. */
    @JvmField
    var f: e_2? = null

    /** AsyncTimeout.timeoutAt: the node's deadline, in System.nanoTime() terms. */
    @JvmField
    var g: Long = 0L

    companion object {

        /** AsyncTimeout.lock: held while the queue is read or changed and around awaits on i. */
        @JvmField
        val h: ReentrantLock = ReentrantLock()

        /** AsyncTimeout.condition. */
        @JvmField
        val i: Condition = h.newCondition()

        /** AsyncTimeout.IDLE_TIMEOUT_MILLIS. */
        @JvmField
        val j: Long = TimeUnit.SECONDS.toMillis(60)

        /** AsyncTimeout.IDLE_TIMEOUT_NANOS. */
        @JvmField
        val k: Long = TimeUnit.MILLISECONDS.toNanos(j)

        /** AsyncTimeout.head: the queue's sentinel node, null until the first node is queued. */
        @JvmField
        var l: e_2? = null
    }
}
