/*
 * Builds the German sentences that are read aloud for a day overview or a single Termin. Zeit
 * supplies the spoken forms of dates and times, and `tagName` gives both the overview and `termin`
 * the same way of naming the day.
 */
package de.cyvavel.hrdkalender.ui

import de.cyvavel.hrdkalender.core.Zeit
import de.cyvavel.hrdkalender.data.Termin
import de.cyvavel.hrdkalender.data.Wiederholung
import java.time.LocalDate
import java.time.LocalTime

/** Texte für das Vorlesen. */
object Sprechtexte {
    /**
     * A near label from Zeit, if not null, is placed in front of the spoken date, separated by a
     * comma; otherwise only the date is spoken.
     */
    fun tagName(tag: LocalDate, heute: LocalDate): String {
        val nah = Zeit.naheBezeichnung(tag, heute)
        return if (nah != null) "$nah, ${Zeit.datumGesprochen(tag)}" else Zeit.datumGesprochen(tag)
    }

    /**
     * Any count other than 0 or 1 is given as a number, e.g. 3 gives "3 Termine.".
     */
    fun anzahl(n: Int) = when (n) {
        0 -> "Kein Termin."
        1 -> "Ein Termin."
        else -> "$n Termine."
    }

    /** Der Tagesüberblick: Tag, gegebenenfalls Uhrzeit, Anzahl und alle Termine. */
    fun tagesUeberblick(
        tag: LocalDate,
        heute: LocalDate,
        liste: List<Termin>,
        uhr: LocalTime? = null,
    ): String = buildString {
        append("${tagName(tag, heute)}. ")
        // Die aktuelle Uhrzeit nur, wenn eine übergeben wurde.
        if (uhr != null) append("Es ist ${Zeit.uhrzeitGesprochen(uhr)}. ")
        // Every sentence ends with a space, and the final `trim` removes the last one; with an
        // empty list the text ends with "Kein Termin.".
        append(anzahl(liste.size)).append(' ')
        // Termine are read in the order of `liste`; nothing is sorted here.
        liste.forEach { append("Um ${Zeit.uhrzeitGesprochen(it.zeit)}: ${it.titel}. ") }
    }.trim()

    fun termin(t: Termin, tag: LocalDate, heute: LocalDate): String {
        // Repetition and note are each added only when present, with their own leading space and
        // full stop.
        val wie = if (t.wiederholung == Wiederholung.KEINE) "" else " ${t.wiederholung.text}."
        val notiz = if (t.notiz.isBlank()) "" else " ${t.notiz}."
        return "${t.titel}. ${tagName(tag, heute)}, um ${Zeit.uhrzeitGesprochen(t.zeit)}.$wie$notiz"
    }
}
