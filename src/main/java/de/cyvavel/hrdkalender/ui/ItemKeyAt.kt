/*
 * Turns a list and key function into an index lookup; out-of-range indexes throw.
 */
package de.cyvavel.hrdkalender.ui

private class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

internal fun List<Any>.itemKeyAt(key: (Any) -> Any): (Int) -> Any? = ItemKeyAt(key, this)
