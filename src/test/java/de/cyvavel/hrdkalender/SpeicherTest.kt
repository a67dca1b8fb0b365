/*
 * Checks TerminSpeicher against its JSON file in the app's files directory, with frischeApp run
 * before each test. A missing file loads as empty and writable. An unreadable file sets
 * ladeFehler, and from then on every change is refused and the file is left as it was. raeumeAuf
 * removes one-off appointments older than sixty days but keeps repeating ones.
 */
package de.cyvavel.hrdkalender

import de.cyvavel.hrdkalender.data.Speicherort
import de.cyvavel.hrdkalender.data.TerminSpeicher
import de.cyvavel.hrdkalender.data.Wiederholung
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** TerminSpeicher: missing file, unreadable file, replacing by id, cleanup of old one-off entries. */
@RunWith(RobolectricTestRunner::class)
class SpeicherTest {
    /**
     * A getter, so the path follows whatever app context is current.
     */
    private val datei get() = File(Speicherort.kontext(app).filesDir, "termine.json")
    private val heute = LocalDate.of(2026, 6, 1)

    @Before
    fun frisch() = frischeApp()

    @Test
    fun fehlendeDateiIstLeerUndBeschreibbar() {
        val speicher = TerminSpeicher.hole(app)
        assertFalse(speicher.ladeFehler)
        assertTrue(speicher.speichere(termin("Arzt", heute, LocalTime.NOON)))
        // Only the 14:00 entry remains, so saving with id "Arzt" replaced the earlier entry
        // instead of adding a second.
        assertTrue(speicher.speichere(termin("Arzt", heute, LocalTime.of(14, 0), id = "Arzt")))
        assertEquals(listOf(LocalTime.of(14, 0)), speicher.termine.value.map { it.zeit })
        frischeApp()
        // Reading again after frischeApp still finds the entry, so the save reached the file.
        assertEquals(listOf("Arzt"), TerminSpeicher.hole(app).termine.value.map { it.titel })
    }

    @Test
    fun unlesbareDateiWirdNichtUeberschrieben() {
        datei.parentFile!!.mkdirs()
        // Truncated JSON makes loading fail.
        datei.writeText("[{\"id\":1")
        val speicher = TerminSpeicher.hole(app)
        assertTrue(speicher.ladeFehler)
        assertFalse(speicher.speichere(termin("Arzt", heute, LocalTime.NOON)))
        assertFalse(speicher.loesche("Arzt"))
        speicher.raeumeAuf(heute)
        // Neither the refused save and delete nor raeumeAuf touched the unreadable file.
        assertEquals("[{\"id\":1", datei.readText())
    }

    @Test
    fun aufraeumenBehaeltSechzigTage() {
        val speicher = TerminSpeicher.hole(app)
        speicher.speichere(termin("Sechzig", heute.minusDays(60), LocalTime.NOON))
        speicher.speichere(termin("Einundsechzig", heute.minusDays(61), LocalTime.NOON))
        speicher.speichere(termin("Woche", heute.minusDays(100), LocalTime.NOON, Wiederholung.WOECHENTLICH))
        speicher.raeumeAuf(heute)
        // Sixty days old is kept and sixty-one is removed, while the weekly series from 100 days
        // ago stays because it repeats.
        assertEquals(listOf("Sechzig", "Woche"), speicher.termine.value.map { it.titel })
    }
}
