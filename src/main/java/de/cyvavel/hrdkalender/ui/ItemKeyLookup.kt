package de.cyvavel.hrdkalender.ui

/**
 * Same as ItemKeyAt: key is re-evaluated on every call, nothing cached.
 */
private class ItemKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

/** Liefert zu einem Index den Schluessel des Eintrags an dieser Stelle. */
internal fun List<Any>.itemKeyLookup(key: (Any) -> Any): (Int) -> Any? =
    ItemKeyLookup(key, this)
