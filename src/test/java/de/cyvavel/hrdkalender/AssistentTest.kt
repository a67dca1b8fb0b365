package de.cyvavel.hrdkalender

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import de.cyvavel.hrdkalender.core.Zeit
import de.cyvavel.hrdkalender.data.Termin
import de.cyvavel.hrdkalender.data.TerminSpeicher
import de.cyvavel.hrdkalender.data.Wiederholung
import de.cyvavel.hrdkalender.ui.HauptActivity
import de.cyvavel.hrdkalender.ui.Kategorien
import de.cyvavel.hrdkalender.ui.Schritt
import de.cyvavel.hrdkalender.ui.Ziel
import de.cyvavel.hrdkalender.ui.onKategorieGewaehlt
import de.cyvavel.hrdkalender.ui.onZurueck
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.app.AlarmManager

/** The appointment wizard, run from HauptActivity, and the step routing it rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class AssistentTest {
    @get:Rule
    val regel = createEmptyComposeRule()

    private val heute = LocalDate.now()
    private val morgen = heute.plusDays(1)
    private var szene: ActivityScenario<HauptActivity>? = null

    @After
    fun schliesse() {
        szene?.close()
    }

    private fun starte(vararg termine: Termin) {
        szene = starteApp(*termine)
        regel.waitForIdle()
    }

    private fun klicke(text: String) = regel.onNodeWithText(text).performClick()
    private fun siehe(text: String) = regel.siehe(text)
    private fun gespeichert() = TerminSpeicher.hole(app).termine.value

    @Test
    fun neuerTermin() {
        starte()
        klicke("Neuer Termin")
        siehe("Neuer Termin: Schritt 1 von 4"); siehe("Was für ein Termin ist es?")
        assertEquals("Was für ein Termin ist es?", sprachdienstSpricht())
        Kategorien.alle.forEach { siehe(it.name) }
        klicke("Arzt")
        siehe("An welchem Tag?")
        klicke("Morgen")
        siehe("Um wie viel Uhr?"); siehe("Schritt 3 von 4")
        klicke("10")
        siehe("Und wie viele Minuten?")
        klicke("10:30")
        siehe("Stimmt alles?"); siehe(Zeit.tagBezeichnung(morgen, heute)); siehe("10:30 Uhr"); siehe("Keine")
        regel.onAllNodesWithText("Ändern")[3].performClick()
        klicke("Weiter ohne Notiz")
        siehe("Stimmt alles?")
        regel.onAllNodesWithText("Ändern")[3].performClick()
        regel.onNodeWithText("Zum Beispiel: Versichertenkarte mitnehmen").performTextInput("  Karte mitnehmen ")
        klicke("Weiter")
        klicke("Jede Woche")
        klicke("Ja, speichern")
        siehe("Gespeichert!"); siehe("1 Tag vorher"); siehe("1 Stunde vorher"); siehe("5 Minuten vorher")
        val t = gespeichert().single()
        assertEquals(listOf("Arzt", "arzt", "Karte mitnehmen", Wiederholung.WOECHENTLICH, morgen, LocalTime.of(10, 30)),
            listOf(t.titel, t.kategorie, t.notiz, t.wiederholung, t.datum, t.zeit))
        val wecker = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertTrue(wecker.triggerAtMs <= LocalDateTime.of(morgen, LocalTime.of(9, 30)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
        klicke("Fertig")
        siehe("Arzt"); siehe("Neuer Termin")
    }

    @Test
    fun terminAendern() {
        val arzt = termin("Arzt", morgen, LocalTime.of(10, 30), notiz = "Karte")
        starte(arzt)
        klicke("Arzt")
        klicke("Ändern")
        siehe("Termin ändern"); siehe("Stimmt alles?"); siehe("10:30 Uhr"); siehe("Karte")
        regel.onAllNodesWithText("Ändern")[1].performClick()
        klicke("Übermorgen")
        regel.onAllNodesWithText("Ändern")[2].performClick()
        klicke("16")
        klicke("16:30")
        siehe(Zeit.tagBezeichnung(heute.plusDays(2), heute)); siehe("16:30 Uhr")
        klicke("Ja, speichern")
        siehe("Gespeichert!")
        val t = gespeichert().single()
        assertEquals(listOf(arzt.id, heute.plusDays(2), LocalTime.of(16, 30), "Karte"), listOf(t.id, t.datum, t.zeit, t.notiz))
        assertTrue(t.geaendert > 0)
        klicke("Fertig")
        siehe("Neuer Termin")
        assertTrue(regel.onAllNodesWithText("Arzt").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun vergangeneUhrzeitSperrtSpeichernBisEsSichWiederholt() {
        starte()
        klicke("Neuer Termin")
        klicke("Etwas anderes")
        siehe("Wie heißt der Termin?")
        regel.onNodeWithText("Weiter").assertIsNotEnabled()
        regel.onNodeWithText("Zum Beispiel: Fußpflege").performTextInput("Fußpflege")
        klicke("Weiter")
        klicke("Heute")
        val stunde = LocalTime.now().hour
        if (stunde > 6) regel.onNodeWithText("${stunde - 1}").assertIsNotEnabled()
        if (stunde !in 6..21) klicke("Spät abends oder früh morgens")
        klicke("$stunde")
        klicke(Zeit.uhr(LocalTime.of(stunde, 0)))
        siehe("Diese Uhrzeit ist schon vorbei")
        regel.onNodeWithText("Ja, speichern").assertIsNotEnabled()
        klicke("Jeden Tag")
        regel.onNodeWithText("Ja, speichern").assertIsEnabled().performClick()
        siehe("1 Stunde vorher")
        assertTrue(regel.onAllNodesWithText("1 Tag vorher").fetchSemanticsNodes().isEmpty())
        val t = gespeichert().single()
        assertEquals(listOf("Fußpflege", "sonstiges", Wiederholung.TAEGLICH), listOf(t.titel, t.kategorie, t.wiederholung))
    }

    @Test
    fun vomTagAusEntfaelltDieTagesfrage() {
        starte()
        klicke("Anderer Tag")
        klicke("Übermorgen")
        klicke("Neuer Termin an diesem Tag")
        klicke("Friseur")
        siehe("Um wie viel Uhr?")
        klicke("Zurück")
        siehe("Was für ein Termin ist es?")
        klicke("Abbrechen")
        siehe("Neuer Termin")
        assertTrue(gespeichert().isEmpty())
    }

    @Test
    fun schrittFolgeVorUndZurueck() {
        frischeApp()
        val modell = de.cyvavel.hrdkalender.ui.HauptModell(app)
        val schritt = mutableStateOf(Schritt.WAS)
        val pruefen = mutableStateOf(false)
        val datum = mutableStateOf<LocalDate?>(null)
        val id = mutableStateOf("")
        val name = mutableStateOf("Arzt")
        onKategorieGewaehlt(id, name, schritt, pruefen, datum, Kategorien.alle.last())
        assertEquals(listOf(Schritt.TEXT, "sonstiges", ""), listOf(schritt.value, id.value, name.value))
        schritt.value = Schritt.WAS
        onKategorieGewaehlt(id, name, schritt, pruefen, datum, Kategorien.alle.first())
        assertEquals(listOf(Schritt.TAG, "arzt", "Arzt"), listOf(schritt.value, id.value, name.value))
        datum.value = heute
        onKategorieGewaehlt(id, name, schritt, pruefen, datum, Kategorien.alle.first())
        assertEquals(Schritt.STUNDE, schritt.value)
        pruefen.value = true
        onKategorieGewaehlt(id, name, schritt, pruefen, datum, Kategorien.alle.first())
        assertEquals(Schritt.PRUEFEN, schritt.value)

        pruefen.value = false
        val ohneTag = Ziel.Neu()
        for ((von, nach) in listOf(Schritt.TAG to Schritt.WAS, Schritt.STUNDE to Schritt.TAG,
            Schritt.MINUTE to Schritt.STUNDE, Schritt.PRUEFEN to Schritt.STUNDE, Schritt.NOTIZ to Schritt.PRUEFEN)) {
            schritt.value = von
            onZurueck(modell, ohneTag, null, schritt, pruefen)
            assertEquals(von.name, nach, schritt.value)
        }
        schritt.value = Schritt.STUNDE
        onZurueck(modell, Ziel.Neu(datum = heute), null, schritt, pruefen)
        assertEquals(Schritt.WAS, schritt.value)
        modell.gehe(Ziel.Tag(heute)); modell.gehe(Ziel.Neu())
        schritt.value = Schritt.FERTIG
        onZurueck(modell, Ziel.Neu(), null, schritt, pruefen)
        assertEquals(listOf(Ziel.Start), modell.stapel.toList())
    }
}
