package de.cyvavel.hrdkalender.ui

/** Liefert fuer jeden Eintrag null. */
internal val NullItemKey: (Any?) -> Any? = { null }
