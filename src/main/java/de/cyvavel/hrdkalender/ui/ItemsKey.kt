package de.cyvavel.hrdkalender.ui

import de.cyvavel.hrdkalender.data.Termin

/**
 * Stellt einen Schlüssel für ein Listenelement bereit.
 *
 * @param key Funktion, die aus einem Termin seinen Schlüssel liefert.
 * @param items Liste aller Termine.
 */
private class ItemsKey(
    private val key: (Termin) -> Any?,
    private val items: List<Termin>,
) : (Int) -> Any? {
    /** Liefert den Schlüssel des Elements an der Position `index` in `items`. */
    override fun invoke(index: Int): Any? = key(items[index])
}
