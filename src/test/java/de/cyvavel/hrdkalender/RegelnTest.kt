/*
 * Checks the pure rules behind reminders and spoken texts against one fixed Tuesday at 10:00, with
 * no Android runtime involved. ErinnerungsRechner.ereignisse builds reminder and morning events
 * for a window, and bereinige then thins out the events that are due. AlarmTexte, AlarmInhalt,
 * Zeit and Sprechtexte turn appointments and times into the headings, spoken sentences and stored
 * text the alarm screens use. Termin.vorkommen and findetStattAm decide on which days a repeating
 * appointment occurs.
 */
package de.cyvavel.hrdkalender

import de.cyvavel.hrdkalender.alarm.AlarmInhalt
import de.cyvavel.hrdkalender.alarm.AlarmTexte
import de.cyvavel.hrdkalender.alarm.Ereignis
import de.cyvavel.hrdkalender.alarm.ErinnerungsRechner
import de.cyvavel.hrdkalender.alarm.Stufe
import de.cyvavel.hrdkalender.core.Zeit
import de.cyvavel.hrdkalender.data.Wiederholung
import de.cyvavel.hrdkalender.ui.Sprechtexte
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: reminder window and stages, texts, occurrences. */
class RegelnTest {
    /**
     * A fixed date keeps the weekday and month names in the expected texts stable.
     */
    private val tag = LocalDate.of(2026, 3, 10) // ein Dienstag
    private val zehn = LocalDateTime.of(tag, LocalTime.of(10, 0))
    /**
     * A 3:00 morning time lies outside most windows below. Where a window does cover it,
     * mapNotNull drops the morning events, because they carry no stage.
     */
    private val ausserhalb = LocalTime.of(3, 0)

    /**
     * UTC is passed so that local times map straight to instants, which matches the change time
     * computed with ZoneOffset.UTC further down.
     */
    private fun ereignisse(vararg t: de.cyvavel.hrdkalender.data.Termin, nach: LocalDateTime, bis: LocalDateTime, morgen: LocalTime = ausserhalb) =
        ErinnerungsRechner.ereignisse(t.toList(), nach, bis, morgen, ZoneOffset.UTC)

    @Test
    fun fensterGrenzenUndStufen() {
        // The appointment is tomorrow at 10:00, so its day-before reminder falls exactly at zehn.
        val arzt = termin("Arzt", tag.plusDays(1), LocalTime.of(10, 0))
        // (nach, bis]: the day-before reminder at exactly nach is left out, at exactly bis it counts.
        assertEquals(emptyList<Ereignis>(), ereignisse(arzt, nach = zehn, bis = zehn.plusHours(1)))
        // With the window from 9:59 to 10:00, the reminder at 10:00 sits on the upper bound and is
        // included.
        assertEquals(listOf(Stufe.TAG_VORHER), ereignisse(arzt, nach = zehn.minusMinutes(1), bis = zehn).mapNotNull { it.stufe })
        // Two days cover the day-before reminder at 10:00 today, the one-hour reminder at 9:00
        // tomorrow and the five-minute reminder at 9:55 tomorrow, in trigger order.
        assertEquals(listOf(Stufe.TAG_VORHER, Stufe.STUNDE_VORHER, Stufe.FUENF_MINUTEN),
            ereignisse(arzt, nach = zehn.minusMinutes(1), bis = zehn.plusDays(2)).mapNotNull { it.stufe })
        val taeglich = termin("Turnen", tag, LocalTime.of(12, 0), Wiederholung.TAEGLICH)
        // The window runs from 10:00 today to 13:00 tomorrow and yields 11:00 and 11:55 on both
        // days. No TAG_VORHER appears, even though one for tomorrow's 12:00 would fall at 12:00
        // today, so a daily appointment gets only the hour and five-minute stages.
        assertEquals(listOf(Stufe.STUNDE_VORHER, Stufe.FUENF_MINUTEN, Stufe.STUNDE_VORHER, Stufe.FUENF_MINUTEN),
            ereignisse(taeglich, nach = zehn, bis = zehn.plusDays(1).plusHours(3)).mapNotNull { it.stufe })
        // A reminder not after the appointment's last change is skipped.
        val geaendert = termin("Arzt", tag, LocalTime.of(12, 0), geaendert = zehn.plusMinutes(90).toInstant(ZoneOffset.UTC).toEpochMilli())
        // The change is at 11:30, so the 11:00 one-hour reminder is dropped and only the 11:55 one
        // remains.
        assertEquals(listOf(Stufe.FUENF_MINUTEN), ereignisse(geaendert, nach = zehn, bis = zehn.plusHours(3)).mapNotNull { it.stufe })
        // One morning announcement a day, at the morning time.
        val morgen = ereignisse(nach = zehn, bis = zehn.plusDays(2), morgen = LocalTime.of(8, 0))
        // Today's 8:00 lies before the window starts at 10:00, so only the next two mornings
        // appear.
        assertEquals(listOf(tag.plusDays(1), tag.plusDays(2)), morgen.map { it.ausloesung.toLocalDate() })
        assertTrue(morgen.all { it.istMorgenansage && it.ausloesung.toLocalTime() == LocalTime.of(8, 0) })
    }

    @Test
    fun bereinigeBehaeltDieLetzteStufeBisDreissigMinutenNachBeginn() {
        val tagVorher = Ereignis(zehn.minusDays(1), "a", zehn, Stufe.TAG_VORHER)
        val fuenf = Ereignis(zehn.minusMinutes(5), "a", zehn, Stufe.FUENF_MINUTEN)
        val spaeter = Ereignis(zehn.minusMinutes(45), "b", zehn.plusMinutes(15), Stufe.STUNDE_VORHER)
        val morgenGestern = Ereignis(zehn.minusDays(1).withHour(8), null, null, null)
        val morgenHeute = Ereignis(zehn.withHour(8), null, null, null)
        // The input is unsorted and mixes old and new morning announcements with two stages for
        // appointment "a".
        val faellig = listOf(morgenGestern, spaeter, tagVorher, morgenHeute, fuenf)
        // At 10:30, "a" (start 10:00) is at most 30 minutes past its start, so only its latest
        // stage, fuenf, is kept. Only today's morning announcement survives.
        assertEquals(listOf(morgenHeute, fuenf, spaeter), ErinnerungsRechner.bereinige(faellig, zehn.plusMinutes(30)))
        // At 10:31, "a" is more than 30 minutes past its start and drops out, while "b" (start
        // 10:15) lasts until 10:45.
        assertEquals(listOf(morgenHeute, spaeter), ErinnerungsRechner.bereinige(faellig, zehn.plusMinutes(31)))
    }

    @Test
    fun alarmTexteJetztOderErinnerung() {
        val arzt = termin("Arzt", tag, LocalTime.of(10, 0), notiz = "Karte")
        // A moment 30 seconds after the 10:00 start still counts as "Jetzt", and the note becomes
        // its own spoken sentence.
        val jetzt = AlarmTexte.fuerTermin(arzt, zehn, zehn.plusSeconds(30))
        assertEquals(listOf("Jetzt", "Achtung. Jetzt beginnt: Arzt. Karte."), listOf(jetzt.ueberschrift, jetzt.sprechtext))
        // A note of only blanks adds no sentence. Five minutes before the start gives "In 5
        // Minuten", with the hour spoken as "10 Uhr".
        val bald = AlarmTexte.fuerTermin(arzt.copy(notiz = " "), zehn, zehn.minusMinutes(5))
        assertEquals(listOf("In 5 Minuten", "Erinnerung. In 5 Minuten, um 10 Uhr: Arzt."), listOf(bald.ueberschrift, bald.sprechtext))
        assertEquals(listOf("Heute, Dienstag, 10. März", "um 10:00 Uhr"), bald.zeilen)
        assertEquals("Arzt am Dienstag, 10. März um 10:00 Uhr", bald.merktext)
    }

    @Test
    fun alarmListeAlsTextVerwirftSieGanzBeiEinemFehler() {
        val liste = listOf(AlarmTexte.probe(zehn), AlarmTexte.fuerTermin(termin("Arzt", tag, LocalTime.of(10, 0)), zehn, zehn))
        val text = AlarmInhalt.listeAlsText(liste)
        assertEquals(liste, AlarmInhalt.listeAusText(text))
        // Renaming only the first quoted PROBE value is enough to make the whole list come back
        // empty, not just the broken entry.
        val kaputt = text.replaceFirst("\"PROBE\"", "\"UNBEKANNT\"")
        assertEquals(emptyList<AlarmInhalt>(), AlarmInhalt.listeAusText(kaputt))
        assertEquals(emptyList<AlarmInhalt>(), AlarmInhalt.listeAusText(null))
    }

    @Test
    fun wiederholungenFindenAmRichtigenTagStatt() {
        val woche = termin("Chor", tag, LocalTime.NOON, Wiederholung.WOECHENTLICH)
        // The range starts three days before the first occurrence and ends exactly on the third
        // one, so occurrences on the end date are included.
        assertEquals(listOf(tag, tag.plusDays(7), tag.plusDays(14)), woche.vorkommen(tag.minusDays(3), tag.plusDays(14)).map { it.toLocalDate() })
        val jedenTag = termin("Turnen", tag, LocalTime.NOON, Wiederholung.TAEGLICH)
        // Of the range from five days before to two days after, only the first day and the two
        // following count, which gives 3.
        assertEquals(3, jedenTag.vorkommen(tag.minusDays(5), tag.plusDays(2)).size)
        assertTrue(!jedenTag.findetStattAm(tag.minusDays(1)))
        val einmal = termin("Arzt", tag, LocalTime.NOON)
        // A one-off appointment outside the range yields no occurrences.
        assertEquals(emptyList<LocalDateTime>(), einmal.vorkommen(tag.plusDays(1), tag.plusDays(9)))
    }

    @Test
    fun relativeZeitInAllenStufen() {
        fun r(minuten: Long) = Zeit.relativ(zehn, zehn.plusMinutes(minuten))
        assertEquals(listOf("Jetzt", "Jetzt", "In einer Minute", "In 54 Minuten", "In einer Stunde", "In einer Stunde", "In 2 Stunden"),
            listOf(r(-5), r(0), r(1), r(54), r(55), r(75), r(100)))
        val spaet = LocalDateTime.of(tag, LocalTime.of(23, 0))
        // 23:00 plus 9 hours ends the next morning, yet the text stays in hours rather than
        // "Morgen".
        assertEquals("In 9 Stunden", Zeit.relativ(spaet, spaet.plusHours(9)))
        // 10:00 plus 14 hours is midnight of the next day, which reads "Morgen".
        assertEquals("Morgen", Zeit.relativ(zehn, zehn.plusHours(14)))
        assertEquals("Am Donnerstag", Zeit.relativ(zehn, zehn.plusDays(2)))
    }

    @Test
    fun tagesUeberblick() {
        val liste = listOf(termin("Arzt", tag, LocalTime.of(9, 5)), termin("Chor", tag, LocalTime.of(18, 0)))
        // At 10:00 the past 9:05 appointment is still listed. Minutes are spoken after the hour
        // ("9 Uhr 5"), and a full hour is spoken alone.
        assertEquals("Heute, Dienstag, der 10. März. Es ist 10 Uhr. 2 Termine. Um 9 Uhr 5: Arzt. Um 18 Uhr: Chor.",
            Sprechtexte.tagesUeberblick(tag, tag, liste, LocalTime.of(10, 0)))
        // For a day other than today, without a time argument, there is neither a "Heute" prefix
        // nor an "Es ist" sentence.
        assertEquals("Freitag, der 13. März. Kein Termin.", Sprechtexte.tagesUeberblick(tag.plusDays(3), tag, emptyList()))
    }
}
