package de.cyvavel.hrdkalender

import android.app.AlarmManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import de.cyvavel.hrdkalender.alarm.AlarmDienst
import de.cyvavel.hrdkalender.alarm.AlarmInhalt
import de.cyvavel.hrdkalender.data.Einstellungen
import de.cyvavel.hrdkalender.ui.HauptActivity
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The relatives' page (Für Angehörige), run from HauptActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class AngehoerigeTest {
    @get:Rule
    val regel = createEmptyComposeRule()
    private lateinit var szene: ActivityScenario<HauptActivity>

    @Before
    fun starte() {
        szene = starteApp()
        regel.waitForIdle()
    }

    @After
    fun schliesse() = szene.close()

    private fun klicke(text: String) = regel.onNodeWithText(text).performClick()
    private fun siehe(text: String) = regel.siehe(text)
    private fun werte() = Einstellungen.hole(app).werte.value

    @Test
    fun seiteOeffnenUndNamenAendern() {
        klicke("Einrichtung fehlt")
        siehe("Für Angehörige")
        regel.onNodeWithText("Langsam sprechen").performClick()
        assertFalse(werte().langsamSprechen)
        assertEquals(1.0f, werte().sprechTempo)
        regel.onNodeWithText("Sprachführung: Fragen vorlesen").performClick()
        assertFalse(werte().sprachfuehrung)
        regel.onNode(hasSetTextAction()).performTextInput("Erna")
        assertEquals("Erna", werte().name)
        klicke("Zurück")
        siehe(", Erna")
        regel.onNodeWithText("Für Angehörige: 3 Sekunden halten").onParent()
            .performSemanticsAction(SemanticsActions.OnClick)
        siehe("Morgenansage auch ohne Termin")
        siehe("Erna")
    }

    @Test
    fun neueMorgenzeitVerschiebtDenWecker() {
        klicke("Einrichtung fehlt")
        klicke("Morgenansage um 08:00 Uhr")
        klicke("6")
        klicke("06:45")
        assertEquals(LocalTime.of(6, 45), werte().morgenZeit)
        siehe("Morgenansage um 06:45 Uhr")
        val jetzt = LocalDateTime.now()
        val tag = if (jetzt.toLocalTime().isBefore(LocalTime.of(6, 45))) LocalDate.now() else LocalDate.now().plusDays(1)
        val erwartet = LocalDateTime.of(tag, LocalTime.of(6, 45)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(erwartet, shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.triggerAtMs)
    }

    @Test
    fun pruefpunktOeffnetSeineEinstellung() {
        klicke("Einrichtung fehlt")
        siehe("Nötig für die Erinnerung"); siehe("Empfohlen"); siehe("Über anderen Apps anzeigen"); siehe("Fehlt")
        assertEquals(7, regel.onAllNodesWithText("Einstellung öffnen").fetchSemanticsNodes().size)
        regel.onAllNodesWithText("Einstellung öffnen")[3].performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun probeStartetDenDienstMitDerProbe() {
        klicke("Einrichtung fehlt")
        klicke("Probe")
        val dienst: Intent = shadowOf(app).nextStartedService
        assertEquals(AlarmDienst::class.java.name, dienst.component!!.className)
        val inhalt = AlarmInhalt.listeAusText(dienst.getStringExtra("inhalte")).single()
        assertEquals(AlarmInhalt.Art.PROBE, inhalt.art)
        assertTrue(inhalt.sprechtext.endsWith("Bitte unten auf Verstanden drücken."))
    }
}
