/*
 * Builds what an alarm shows and speaks for three cases: a reminder for one occurrence of an
 * appointment, the morning announcement listing today's appointments, and a test alarm. All date
 * and time wording comes from Zeit. Ids are stable per appointment and start, per day for the
 * morning announcement, and unique per call for the test.
 */
package de.cyvavel.hrdkalender.alarm

import de.cyvavel.hrdkalender.core.Zeit
import de.cyvavel.hrdkalender.data.EinstellungsWerte
import de.cyvavel.hrdkalender.data.Termin
import java.time.LocalDateTime

/**
 * Baut die Inhalte der Erinnerungen.
 *
 * Zu jedem Inhalt gehören die angezeigten Zeilen und getrennt davon der Text,
 * der vorgelesen wird, in [AlarmInhalt.sprechtext].
 */
object AlarmTexte {

    /**
     * The heading is the relative time from Zeit.relativ, and the spoken text switches to the
     * urgent "Achtung" form only when that value is exactly "Jetzt".
     */
    fun fuerTermin(termin: Termin, start: LocalDateTime, jetzt: LocalDateTime): AlarmInhalt {
        val relativ = Zeit.relativ(jetzt, start)
        val tag = Zeit.tagBezeichnung(start.toLocalDate(), jetzt.toLocalDate())

        // A blank note becomes null through takeIf, so listOfNotNull leaves it out of the lines.
        val zeilen = listOfNotNull(
            tag,
            "um ${Zeit.uhrzeit(start.toLocalTime())}",
            termin.notiz.takeIf { it.isNotBlank() },
        )

        // The note gets a leading space and a closing period so it can follow the title's period
        // directly; a blank note adds nothing.
        val notiz = if (termin.notiz.isBlank()) "" else " ${termin.notiz}."
        val gesprochen = if (relativ == "Jetzt") {
            "Achtung. Jetzt beginnt: ${termin.titel}.$notiz"
        } else {
            "Erinnerung. $relativ, um ${Zeit.uhrzeitGesprochen(start.toLocalTime())}: " +
                "${termin.titel}.$notiz"
        }

        return AlarmInhalt(
            // Termin und Beginn zusammen ergeben die Kennung
            id = "${termin.id}|$start",
            art = AlarmInhalt.Art.TERMIN,
            ueberschrift = relativ,
            titel = termin.titel,
            zeilen = zeilen,
            sprechtext = gesprochen,
            kategorie = termin.kategorie,
            merktext = "${termin.titel} am ${Zeit.datumLang(start.toLocalDate())} " +
                "um ${Zeit.uhrzeit(start.toLocalTime())}",
        )
    }

    fun fuerMorgen(
        heute: List<Termin>,
        werte: EinstellungsWerte,
        jetzt: LocalDateTime,
    ): AlarmInhalt? {
        // With no appointments today and morgenOhneTermine off, no morning announcement is built.
        if (heute.isEmpty() && !werte.morgenOhneTermine) return null
        val datum = jetzt.toLocalDate()

        val anrede = buildString {
            append(Zeit.gruss(jetzt.toLocalTime()))
            if (werte.name.isNotBlank()) append(", ${werte.name}")
        }

        val zeilen = mutableListOf<String>()
        zeilen += Zeit.tagMonatJahr(datum)

        val gesprochen = StringBuilder()
        gesprochen.append("$anrede. Heute ist ${Zeit.datumGesprochen(datum)}. ")

        if (heute.isEmpty()) {
            zeilen += "Heute ist kein Termin."
            gesprochen.append("Heute ist kein Termin.")
        } else {
            // For three appointments this adds "Heute sind 3 Termine. " and then one "Um …: title.
            // " sentence per appointment, in the order of the list given.
            gesprochen.append(
                if (heute.size == 1) "Heute ist ein Termin. " else "Heute sind ${heute.size} Termine. "
            )
            for (t in heute) {
                zeilen += "${Zeit.uhrzeit(t.zeit)}   ${t.titel}"
                gesprochen.append("Um ${Zeit.uhrzeitGesprochen(t.zeit)}: ${t.titel}. ")
            }
        }

        // The trim removes the space left after the last spoken sentence.
        return AlarmInhalt(
            id = "morgen|$datum",
            art = AlarmInhalt.Art.MORGEN,
            ueberschrift = anrede,
            titel = "Heute ist ${Zeit.wochentag(datum)}",
            zeilen = zeilen,
            sprechtext = gesprochen.toString().trim(),
            kategorie = KATEGORIE_MORGEN,
        )
    }

    fun probe(jetzt: LocalDateTime): AlarmInhalt {
        val text = "Das ist eine Probe. So klingt eine Erinnerung. " +
            "Bitte unten auf Verstanden drücken."
        return AlarmInhalt(
            // Eindeutig je Aufruf
            id = "probe|$jetzt",
            art = AlarmInhalt.Art.PROBE,
            ueberschrift = "Probe",
            titel = "So sieht eine Erinnerung aus",
            zeilen = listOf("Der Ton hört auf, sobald unten gedrückt wird."),
            sprechtext = text,
            kategorie = KATEGORIE_PROBE,
        )
    }

    /**
     * Appointment reminders use the appointment's own category instead of these.
     */
    const val KATEGORIE_MORGEN = "morgen"
    const val KATEGORIE_PROBE = "probe"
}
