/*
 * One Sequence type covers two sources: a sequence paired with an ExtractorFunction (kind 0) or a
 * char sequence paired with its own transform (kind 1).
 */
package app.collections

import app.notification.ExtractorFunction

// Either a mapped sequence (kind 0) or ranges found in a char sequence (kind 1).
class SwitchableSequence private constructor(
    val kind: Int,
    val source: Any,
    val transform: Function<*>,
) : Sequence<Any?> {
    constructor(source: Sequence<*>, transform: ExtractorFunction) : this(0, source, transform)
    constructor(input: CharSequence, transform: (CharSequence, Int) -> Pair<Int, Int>?) : this(1, input, transform)

    /**
     * Each call passes this instance to the iterator factory for its kind, so source and transform
     * must match kind. Any kind other than 0 takes the second branch.
     */
    override fun iterator(): Iterator<Any?> = when (kind) {
        0 -> x3.h_2(this)
        else -> y3.b_2(this)
    }
}
