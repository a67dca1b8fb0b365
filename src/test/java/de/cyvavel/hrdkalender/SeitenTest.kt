/*
 * Drives the main activity's pages through Robolectric and Compose semantics on a tall screen, so
 * that more of each page fits without scrolling. Each test stores its appointments or settings
 * first, launches HauptActivity through an ActivityScenario, and finds texts and buttons by their
 * labels. The dates follow the real current day, so expected strings are built with Zeit helpers
 * rather than written out. Spoken output is read back through sprachdienstSpricht after a
 * "Vorlesen" or page change.
 */
package de.cyvavel.hrdkalender

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import de.cyvavel.hrdkalender.core.Zeit
import de.cyvavel.hrdkalender.data.Einstellungen
import de.cyvavel.hrdkalender.data.Speicherort
import de.cyvavel.hrdkalender.data.Termin
import de.cyvavel.hrdkalender.data.TerminSpeicher
import de.cyvavel.hrdkalender.data.Wiederholung
import de.cyvavel.hrdkalender.ui.HauptActivity
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start page, day choice, day page and detail page, run from HauptActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class SeitenTest {
    /**
     * An empty rule is used because every test launches the activity itself, after its data is in
     * place.
     */
    @get:Rule
    val regel = createEmptyComposeRule()

    private val heute = LocalDate.now()
    private val morgen = heute.plusDays(1)
    /**
     * 23:59 is the last minute of the day, so the appointment is still ahead for "Als Nächstes"
     * whenever the test runs before then.
     */
    private val arzt = termin("Arzt", heute, LocalTime.of(23, 59), notiz = "Karte mitnehmen")
    /**
     * Daily at midnight since yesterday, so it is always today's first entry and already "Vorbei".
     */
    private val fruehstueck = termin("Frühstück", heute.minusDays(1), LocalTime.MIDNIGHT, Wiederholung.TAEGLICH, kategorie = "besuch")
    /**
     * The weekly series starts tomorrow, so it appears only in tomorrow's section and on later
     * days.
     */
    private val friseur = termin("Friseur", morgen, LocalTime.of(10, 0), Wiederholung.WOECHENTLICH, kategorie = "friseur")

    private var szene: ActivityScenario<HauptActivity>? = null

    @After
    fun schliesse() {
        // The scenario is closed after each test so that the next launch starts a new activity.
        szene?.close()
    }

    private fun starte(vararg termine: Termin) {
        szene = starteApp(*termine)
        // waitForIdle lets composition settle before the first lookup.
        regel.waitForIdle()
    }

    private fun siehe(text: String) = regel.siehe(text)

    @Test
    fun startSeiteZeigtHeuteMorgenVerpasstUndLiestVor() {
        frischeApp()
        // A missed entry is stored before the launch so that the start page shows its "Verpasst"
        // block.
        Einstellungen.hole(app).verpasstHinzu(listOf("Zahnarzt am Montag, 1. Juni um 09:00 Uhr"))
        starte(arzt, fruehstueck, friseur)
        siehe(Zeit.wochentag(heute)); siehe(Zeit.tagMonatJahr(heute))
        siehe("2 Termine"); siehe("Vorbei"); siehe("Als Nächstes. In")
        // Tomorrow's section lies below today's and has to be scrolled into view.
        regel.onNode(hasScrollAction()).performScrollToNode(hasText("Friseur"))
        siehe("Morgen, ${Zeit.wochentag(morgen)}"); siehe("Jede Woche")
        regel.onNodeWithText("Verstanden").performClick()
        regel.onNodeWithText("Verpasst").assertDoesNotExist()
        // "Verstanden" clears the stored list as well as the block on screen.
        assertTrue(Einstellungen.hole(app).verpasst.value.isEmpty())

        regel.onNodeWithText("Vorlesen").performClick()
        val gesagt = sprachdienstSpricht()!!
        assertTrue(gesagt, gesagt.startsWith("Heute, ${Zeit.datumGesprochen(heute)}. Es ist "))
        assertTrue(gesagt, gesagt.contains("2 Termine. Um 0 Uhr: Frühstück. Um 23 Uhr 59: Arzt."))
        // Tomorrow again lists the daily breakfast, ahead of the 10:00 hairdresser.
        assertTrue(gesagt, gesagt.endsWith("Morgen, ${Zeit.datumGesprochen(morgen)}. 2 Termine. Um 0 Uhr: Frühstück. Um 10 Uhr: Friseur."))
    }

    @Test
    fun ladefehlerSperrtNeueTermine() {
        frischeApp()
        // A broken file is written before the launch, so loading fails on start.
        File(Speicherort.kontext(app).filesDir, "termine.json").writeText("{kaputt")
        szene = ActivityScenario.launch(HauptActivity::class.java)
        regel.waitForIdle()
        siehe("konnten nicht gelesen werden")
        // Two "Nicht verfügbar" placeholders are expected while the data cannot be read.
        regel.onAllNodes(hasText("Nicht verfügbar")).fetchSemanticsNodes().let { assertEquals(2, it.size) }
        regel.onNodeWithText("Neuer Termin").assertIsNotEnabled()
    }

    @Test
    fun detailSeiteLiestVorUndLoescht() {
        starte(arzt, friseur)
        regel.onNodeWithText("Arzt").performClick()
        siehe("Termin"); siehe(Zeit.tagBezeichnung(heute, heute)); siehe("um 23:59 Uhr"); siehe("Karte mitnehmen")
        regel.onNodeWithText("Vorlesen").performClick()
        assertEquals("Arzt. Heute, ${Zeit.datumGesprochen(heute)}, um 23 Uhr 59. Karte mitnehmen.", sprachdienstSpricht())

        regel.onNodeWithText("Löschen").performClick()
        siehe("Wirklich löschen?")
        // Declining once must leave the appointment in place; the second attempt confirms the
        // deletion.
        regel.onNodeWithText("Nein, behalten").performClick()
        regel.onNodeWithText("Löschen").performClick()
        regel.onNodeWithText("Ja, löschen").performClick()
        regel.waitForIdle()
        assertEquals(listOf("Friseur"), TerminSpeicher.hole(app).termine.value.map { it.titel })
        // Only the breakfast-free setup is stored here, and "Friseur" is tomorrow, so today is
        // left empty.
        siehe("Heute ist kein Termin.")
    }

    @Test
    fun wiederholterTerminWarntVorDemLoeschen() {
        starte(friseur)
        regel.onNodeWithText("Friseur").performClick()
        siehe(Zeit.tagBezeichnung(morgen, heute)); siehe("Jede Woche")
        regel.onNodeWithText("Löschen").performClick()
        // A repeating appointment's confirmation warns that the whole series goes.
        siehe("Es werden alle Wiederholungen gelöscht.")
    }

    @Test
    fun tagWahlUndTagSeite() {
        starte(friseur)
        regel.onNodeWithText("Anderer Tag").performClick()
        siehe("Welchen Tag ansehen?")
        assertEquals("Welchen Tag ansehen?", sprachdienstSpricht())
        siehe("Übermorgen"); siehe(Zeit.wochentag(heute.plusDays(3)))
        regel.onNodeWithText("Kalender zeigen").performClick()
        siehe(Zeit.monatJahr(heute)); siehe("Monat davor"); siehe("Monat danach")
        regel.onNodeWithText("Zurück").performClick()
        siehe("Welchen Tag ansehen?")
        regel.onNodeWithText("Morgen").performClick()
        siehe(Zeit.tagBezeichnung(morgen, heute)); siehe("Ein Termin"); siehe("Friseur")
        siehe("Neuer Termin an diesem Tag")
        // "Tag davor" from tomorrow leads back to today.
        regel.onNodeWithText("Tag davor").performClick()
        siehe(Zeit.tagBezeichnung(heute, heute)); siehe("An diesem Tag ist kein Termin.")
        regel.onNodeWithText("Tag davor").performClick()
        // One step further is yesterday, where no "Neuer Termin an diesem Tag" button is offered
        // for the past day.
        regel.onNodeWithText("Neuer Termin an diesem Tag").assertDoesNotExist()
    }
}
