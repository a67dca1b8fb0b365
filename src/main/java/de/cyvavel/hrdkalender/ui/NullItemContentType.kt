package de.cyvavel.hrdkalender.ui

/** Liefert fuer jeden Eintrag null. */
internal val NullItemContentType: (Any?) -> Any? = { null }
