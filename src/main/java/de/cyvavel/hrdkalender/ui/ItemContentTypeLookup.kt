package de.cyvavel.hrdkalender.ui

/**
 * contentType runs again on every invocation; no result is stored between calls.
 */
private class ItemContentTypeLookup(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/** Wie [itemKeyLookup], aber fuer den contentType des Eintrags. */
internal fun List<Any>.itemContentTypeLookup(contentType: (Any) -> Any?): (Int) -> Any? =
    ItemContentTypeLookup(contentType, this)
