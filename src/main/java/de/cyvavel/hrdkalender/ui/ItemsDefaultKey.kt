package de.cyvavel.hrdkalender.ui

/**
 * Standard-Content-Type für Listenelemente.
 * Liefert für jedes Element null.
 */
private object ItemsDefaultKey : (Any?) -> Any? {
    /** Rückgabe des Content-Types für das Listenelement (hier immer null). */
    override fun invoke(default: Any?): Any? = null
}
