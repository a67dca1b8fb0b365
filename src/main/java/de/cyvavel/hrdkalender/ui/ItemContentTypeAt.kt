package de.cyvavel.hrdkalender.ui

/**
 * contentType may yield null; an index outside items throws IndexOutOfBoundsException.
 */
private class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/** Wie [itemKeyAt], aber fuer den contentType des Eintrags. */
internal fun List<Any>.itemContentTypeAt(contentType: (Any) -> Any?): (Int) -> Any? =
    ItemContentTypeAt(contentType, this)
