package de.cyvavel.hrdkalender.alarm

import de.cyvavel.hrdkalender.data.Termin
import de.cyvavel.hrdkalender.data.Wiederholung
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * Rechnet aus dem, was gespeichert ist, aus, was zu welcher Minute klingeln soll.
 *
 * Ohne Bezug auf das Gerät: Zeitzone und Datum kommen als Werte herein.
 */
object ErinnerungsRechner {

    /** Wie viele Minuten nach dem Beginn eine Terminerinnerung noch angesagt wird. */
    const val NACHLAUF_MINUTEN = 30L

    /** Wann eine Stufe zu einem Termin auslöst. */
    fun ausloesung(start: LocalDateTime, stufe: Stufe): LocalDateTime = when (stufe) {
        Stufe.TAG_VORHER -> start.minusDays(1)
        Stufe.STUNDE_VORHER -> start.minusHours(1)
        Stufe.FUENF_MINUTEN -> start.minusMinutes(5)
    }

    /**
     * Alle Ereignisse, die in `(nach, bis]` liegen, nach Auslösezeit sortiert.
     *
     * Erinnerungen, die nicht nach der letzten Änderung des Termins liegen,
     * entfallen. Dazu kommt an jedem Tag die Morgenansage zu [morgenZeit].
     */
    fun ereignisse(
        termine: List<Termin>,
        nach: LocalDateTime,
        bis: LocalDateTime,
        morgenZeit: LocalTime,
        zone: ZoneId,
    ): List<Ereignis> {
        val gefunden = mutableListOf<Ereignis>()

        for (termin in termine) {
            // The last change is converted into the same zone as the local start times before
            // comparing.
            val angelegtAm = LocalDateTime.ofInstant(Instant.ofEpochMilli(termin.geaendert), zone)
            val von = nach.toLocalDate()
            // Starts up to one day after bis are included, because a TAG_VORHER reminder fires a
            // day before its start.
            val bisDatum = bis.toLocalDate().plusDays(1)

            for (start in termin.vorkommen(von, bisDatum)) {
                for (stufe in Stufe.entries) {
                    // Tägliche Termine bekommen keine Erinnerung am Vortag.
                    if (stufe == Stufe.TAG_VORHER && termin.wiederholung == Wiederholung.TAEGLICH) continue

                    val wann = ausloesung(start, stufe)
                    // Lower bound exclusive, upper inclusive; a reminder at or before the last
                    // change drops out.
                    if (wann.isAfter(nach) && !wann.isAfter(bis) && wann.isAfter(angelegtAm)) {
                        // Der Beginn unterscheidet die Vorkommen desselben Termins.
                        gefunden += Ereignis(wann, termin.id, start, stufe)
                    }
                }
            }
        }

        // Both the date of nach and the date of bis are tried; the one on nach's date counts only
        // if it is after nach.
        var tag = nach.toLocalDate()
        while (!tag.isAfter(bis.toLocalDate())) {
            val wann = LocalDateTime.of(tag, morgenZeit)
            if (wann.isAfter(nach) && !wann.isAfter(bis)) {
                gefunden += Ereignis(wann, null, null, null)
            }
            tag = tag.plusDays(1)
        }

        // sortedBy is stable, so at the same minute appointment reminders stay ahead of the
        // morning announcement.
        return gefunden.sortedBy { it.ausloesung }
    }

    /**
     * Wählt aus den fälligen Ereignissen aus, was noch angesagt wird.
     *
     * Terminerinnerungen zählen bis [NACHLAUF_MINUTEN] nach dem Beginn; je
     * Termin und Beginn bleibt nur die zuletzt ausgelöste, sortiert nach Beginn.
     * Von den Morgenansagen bleibt nur die letzte des heutigen Tages, sie steht vorn.
     */
    fun bereinige(faellige: List<Ereignis>, jetzt: LocalDateTime): List<Ereignis> {
        // With start 10:00, jetzt 10:30 still keeps the reminder, 10:31 drops it; if TAG_VORHER
        // and FUENF_MINUTEN are both due, only FUENF_MINUTEN remains.
        val termine = faellige.filter { !it.istMorgenansage }
            .filter { it.start != null && !it.start.plusMinutes(NACHLAUF_MINUTEN).isBefore(jetzt) }
            .groupBy { it.terminId to it.start }
            .map { (_, gruppe) -> gruppe.maxBy { it.ausloesung } }
            .sortedBy { it.start }

        // Morning announcements from earlier days are dropped; with none today, nothing is
        // prepended.
        val morgen = faellige
            .filter { it.istMorgenansage && it.ausloesung.toLocalDate() == jetzt.toLocalDate() }
            .maxByOrNull { it.ausloesung }

        return listOfNotNull(morgen) + termine
    }
}
