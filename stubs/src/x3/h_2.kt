/*
 * Stand-in for the iterator of kotlin.sequences.TransformingSequence (the stdlib's
 * TransformingSequence$iterator$1, whose constructor is not reachable outside kotlin-stdlib).
 * Only what SwitchableSequence kind 0 uses: walks the source sequence and hands each element to
 * the transform, as TransformingSequence.iterator() does.
 */
package x3

import app.collections.SwitchableSequence

class h_2(owner: SwitchableSequence) : Iterator<Any?> {
    private val iterator: Iterator<Any?> = (owner.source as Sequence<Any?>).iterator()

    @Suppress("UNCHECKED_CAST")
    private val transformer = owner.transform as (Any?) -> Any?

    override fun next(): Any? = transformer(iterator.next())

    override fun hasNext(): Boolean = iterator.hasNext()
}
