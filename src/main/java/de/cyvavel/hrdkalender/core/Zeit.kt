/*
 * Formats dates and times as German text for display and speech, using formatters fixed to
 * Locale.GERMANY and built once. It also labels dates relative to a given day, picks a greeting by
 * hour, and describes how far away a start time is. Callers pass the current date or time in, so
 * no function here reads the clock itself.
 */
package de.cyvavel.hrdkalender.core

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object Zeit {
    val DE: Locale = Locale.GERMANY
    private val fWochentag = DateTimeFormatter.ofPattern("EEEE", DE)
    private val fTagMonat = DateTimeFormatter.ofPattern("d. MMMM", DE)
    private val fTagMonatJahr = DateTimeFormatter.ofPattern("d. MMMM yyyy", DE)
    private val fMonatJahr = DateTimeFormatter.ofPattern("MMMM yyyy", DE)
    private val fUhr = DateTimeFormatter.ofPattern("HH:mm", DE)

    fun wochentag(d: LocalDate): String = d.format(fWochentag)
    fun tagMonat(d: LocalDate): String = d.format(fTagMonat)
    fun tagMonatJahr(d: LocalDate): String = d.format(fTagMonatJahr)
    fun monatJahr(d: LocalDate): String = d.format(fMonatJahr)
    fun datumLang(d: LocalDate): String = "${wochentag(d)}, ${tagMonat(d)}"
    fun datumGesprochen(d: LocalDate): String = "${wochentag(d)}, der ${tagMonat(d)}"

    fun uhr(t: LocalTime): String = t.format(fUhr)
    fun uhrzeit(t: LocalTime): String = "${uhr(t)} Uhr"
    /**
     * Drops leading zeros and a zero minute, so 09:05 becomes "9 Uhr 5" and 14:00 becomes "14
     * Uhr".
     */
    fun uhrzeitGesprochen(t: LocalTime): String =
        if (t.minute == 0) "${t.hour} Uhr" else "${t.hour} Uhr ${t.minute}"

    /**
     * Dates more than one day back or three or more days ahead give null.
     */
    fun naheBezeichnung(d: LocalDate, heute: LocalDate): String? = when (d) {
        heute -> "Heute"
        heute.plusDays(1) -> "Morgen"
        heute.plusDays(2) -> "Übermorgen"
        heute.minusDays(1) -> "Gestern"
        else -> null
    }

    fun tagBezeichnung(d: LocalDate, heute: LocalDate): String {
        val nahe = naheBezeichnung(d, heute)
        // A nearby day gets its label as a prefix, e.g. "Morgen, " followed by weekday and date;
        // any other day gets the long date alone.
        return if (nahe != null) "$nahe, ${datumLang(d)}" else datumLang(d)
    }

    /**
     * Boundaries by hour: 05:00–10:59 morning, 11:00–17:59 midday, 18:00–21:59 evening, and
     * 22:00–04:59 night.
     */
    fun tageszeit(t: LocalTime): Tageszeit = when (t.hour) {
        in 5..10 -> Tageszeit.MORGEN
        in 11..17 -> Tageszeit.MITTAG
        in 18..21 -> Tageszeit.ABEND
        else -> Tageszeit.NACHT
    }

    fun gruss(t: LocalTime): String = when (tageszeit(t)) {
        Tageszeit.MORGEN -> "Guten Morgen"
        Tageszeit.MITTAG -> "Guten Tag"
        Tageszeit.ABEND -> "Guten Abend"
        Tageszeit.NACHT -> "Gute Nacht"
    }

    fun relativ(jetzt: LocalDateTime, start: LocalDateTime): String {
        // toMinutes truncates, so a start 59 seconds away gives 0 and "Jetzt". tage counts
        // calendar midnights, so 23:50 to 00:10 the next day is tage 1 but only 20 minutes.
        val minuten = Duration.between(jetzt, start).toMinutes()
        val tage = Duration.between(
            jetzt.toLocalDate().atStartOfDay(),
            start.toLocalDate().atStartOfDay()
        ).toDays()
        // Branch order matters. 55–89 minutes round to one hour; "Morgen" needs at least 12 hours,
        // so 23:00 to 08:00 (540 minutes) shows hours; 100 minutes gives "In 2 Stunden".
        return when {
            minuten <= 0 -> "Jetzt"
            minuten == 1L -> "In einer Minute"
            minuten < 55 -> "In $minuten Minuten"
            minuten < 90 -> "In einer Stunde"
            tage == 1L && minuten >= 720 -> "Morgen"
            // Two or more calendar days ahead names the weekday whatever the minutes are.
            // Everything else falls to rounded hours, e.g. 150 minutes is 2.5 and rounds to "In 3
            // Stunden".
            tage >= 2 -> "Am ${wochentag(start.toLocalDate())}"
            else -> "In ${Math.round(minuten / 60.0)} Stunden"
        }
    }
}
