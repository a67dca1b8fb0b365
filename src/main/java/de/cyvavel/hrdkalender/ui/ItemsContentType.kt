package de.cyvavel.hrdkalender.ui

import de.cyvavel.hrdkalender.data.Termin

/**
 * Liefert den Content-Type für ein Listenelement.
 *
 * @param contentType Funktion, die den passenden Typ liefert.
 * @param items Liste aller Termine.
 */
private class ItemsContentType(
    private val contentType: (Termin) -> Any?,
    private val items: List<Termin>,
) : (Int) -> Any? {
    /** Liefert den Content-Type des Elements an der Position `index` in `items`. */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
