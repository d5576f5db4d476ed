/*
 * Produces a lazy iterator over a chain of values: source gives the first value, step derives each
 * next one from the previous, and the first null ends the chain. hasNext and next share one cached
 * value and state, so each value is computed once, whatever order they are called in.
 */
package app.collections

class GeneratorIterator<T : Any>(
    private val source: () -> T?,
    private val step: (T) -> T?,
) : Iterator<T> {
    private var state = STATE_INIT // -2 = seed not read yet, -1 = next value not computed, 1 = ready, 0 = done
    private var value: T? = null

    private fun computeNext() {
        // source is read only on the first computation. Later calls pass the last returned value
        // to step, and that value is non-null because state was READY when it was returned.
        value = if (state == STATE_INIT) source() else step(value!!)
        state = if (value == null) STATE_DONE else STATE_READY
    }

    override fun hasNext(): Boolean {
        if (state < 0) computeNext()
        return state == STATE_READY
    }

    override fun next(): T {
        if (state < 0) computeNext()
        if (state == STATE_DONE) throw NoSuchElementException()
        val r = value as T
        // Marks the value as consumed so the next hasNext or next calls step. For example, source
        // {1} with step {if (it < 3) it + 1 else null} yields 1, 2, 3.
        state = STATE_NEED_COMPUTE
        return r
    }

    companion object {
        private const val STATE_DONE = 0
        private const val STATE_READY = 1
        private const val STATE_NEED_COMPUTE = -1
        private const val STATE_INIT = -2
    }
}
