/*
 * Orders comparables naturally or in reverse, depending on the order flag, and reversed() returns
 * the shared opposite instance.
 */
package ordering

import java.util.Comparator

class OrderComparator : Comparator<Comparable<Any?>>{

    @JvmField
    val order: Int

    constructor(order: Int) {
        this.order = order
    }

    /**
     * Any order other than 0 counts as descending, so with order 1, comparing 3 with 5 calls
     * 5.compareTo(3) and returns a positive value.
     */
    override fun compare(o1: Comparable<Any?>, o2: Comparable<Any?>): Int = when (order) {
        ASCENDING_ORDER -> o1.compareTo(o2)
        else -> o2.compareTo(o1)
    }

    override fun reversed(): Comparator<Comparable<Any?>> = when (order) {
        ASCENDING_ORDER -> DESCENDING
        else -> ASCENDING
    }

    companion object {
        private const val ASCENDING_ORDER = 0
        private const val DESCENDING_ORDER = 1

        @JvmField
        val ASCENDING: OrderComparator = OrderComparator(ASCENDING_ORDER)

        @JvmField
        val DESCENDING: OrderComparator = OrderComparator(DESCENDING_ORDER)
    }
}
