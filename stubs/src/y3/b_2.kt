/*
 * Stand-in for the iterator of kotlin.text.DelimitedRangesSequence (the stdlib's private
 * DelimitedRangesSequence and its DelimitedRangesSequence$iterator$1, not reachable outside
 * kotlin-stdlib). Only what SwitchableSequence kind 1 uses: the ranges between the matches that
 * the transform (DelimitedRangesSequence's getNextMatch) finds in the input, with the stdlib's
 * algorithm, from start index 0 and with no limit.
 */
package y3

import app.collections.SwitchableSequence

class b_2(owner: SwitchableSequence) : Iterator<IntRange> {
    private val input = owner.source as CharSequence

    @Suppress("UNCHECKED_CAST")
    private val getNextMatch = owner.transform as (CharSequence, Int) -> Pair<Int, Int>?

    // -1 for unknown, 0 for done, 1 for continue.
    private var nextState: Int = -1
    private var currentStartIndex: Int = 0
    private var nextSearchIndex: Int = currentStartIndex
    private var nextItem: IntRange? = null

    private fun calcNext() {
        if (nextSearchIndex < 0) {
            nextState = 0
            nextItem = null
        } else {
            if (nextSearchIndex > input.length) {
                nextItem = currentStartIndex..input.lastIndex
                nextSearchIndex = -1
            } else {
                val match = getNextMatch(input, nextSearchIndex)
                if (match == null) {
                    nextItem = currentStartIndex..input.lastIndex
                    nextSearchIndex = -1
                } else {
                    val (index, length) = match
                    nextItem = currentStartIndex until index
                    currentStartIndex = index + length
                    nextSearchIndex = currentStartIndex + if (length == 0) 1 else 0
                }
            }
            nextState = 1
        }
    }

    override fun next(): IntRange {
        if (nextState == -1) calcNext()
        if (nextState == 0) throw NoSuchElementException()
        val result = nextItem as IntRange
        nextItem = null
        nextState = -1
        return result
    }

    override fun hasNext(): Boolean {
        if (nextState == -1) calcNext()
        return nextState == 1
    }
}
