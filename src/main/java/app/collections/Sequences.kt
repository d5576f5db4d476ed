/*
 * Sequence helpers that wrap an iterator as a one-shot sequence and copy a sequence into a list.
 */
package app.collections

/**
 * constrainOnce makes a second iterator() call throw IllegalStateException, since the wrapped
 * iterator cannot restart.
 */
internal fun <T> Iterator<T>.asSequence(): Sequence<T> = Sequence { this }.constrainOnce()

internal fun <T> Sequence<T>.toList(): List<T> {
    val iterator = iterator()
    // Empty and single-element results use emptyList and listOf, so an ArrayList is only allocated
    // for two or more elements.
    if (!iterator.hasNext()) return emptyList()
    val first = iterator.next()
    if (!iterator.hasNext()) return listOf(first)

    val list = ArrayList<T>()
    list.add(first)
    while (iterator.hasNext()) list.add(iterator.next())
    return list
}
