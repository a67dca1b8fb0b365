package de.cyvavel.hrdkalender.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

data class Termin(
    val id: String,
    val titel: String,
    val kategorie: String,
    val notiz: String,
    val datum: LocalDate,
    val zeit: LocalTime,
    val wiederholung: Wiederholung,
    /** Zeitstempel der letzten Änderung. */
    val geaendert: Long
) {
    /** Findet dieser Termin an diesem Tag statt? */
    fun findetStattAm(tag: LocalDate): Boolean = when (wiederholung) {
        Wiederholung.KEINE -> tag == datum
        Wiederholung.TAEGLICH -> !tag.isBefore(datum)
        // This has no end date. Every later day with the same weekday as datum matches.
        Wiederholung.WOECHENTLICH -> !tag.isBefore(datum) && tag.dayOfWeek == datum.dayOfWeek
    }

    /**
     * Alle Vorkommen in [von]..[bis] (einschließlich), frühestens ab [datum].
     * Einmal-Termine werden nur am ersten geprüften Tag betrachtet.
     */
    fun vorkommen(von: LocalDate, bis: LocalDate): List<LocalDateTime> {
        val result = mutableListOf<LocalDateTime>()
        var tag = if (von.isBefore(datum)) datum else von
        while (!tag.isAfter(bis)) {
            if (findetStattAm(tag)) result.add(LocalDateTime.of(tag, zeit))
            // A one-off entry needs only one check. The start day is either datum or a later von,
            // and only datum can match.
            if (wiederholung == Wiederholung.KEINE) break
            tag = tag.plusDays(1)
        }
        return result
    }
}
