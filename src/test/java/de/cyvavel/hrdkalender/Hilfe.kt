package de.cyvavel.hrdkalender

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import de.cyvavel.hrdkalender.alarm.AlarmDienst
import de.cyvavel.hrdkalender.alarm.AlarmInhalt
import de.cyvavel.hrdkalender.data.Einstellungen
import de.cyvavel.hrdkalender.data.Termin
import de.cyvavel.hrdkalender.data.TerminSpeicher
import de.cyvavel.hrdkalender.data.Wiederholung
import de.cyvavel.hrdkalender.ui.HauptActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The app's singletons outlive one Robolectric test, while each test gets a new app and new files:
 * every test starts from a fresh store, fresh settings and no active reminders.
 */
fun frischeApp() {
    for (klasse in listOf(TerminSpeicher::class.java, Einstellungen::class.java)) {
        klasse.getDeclaredField("instanz").apply { isAccessible = true }.set(null, null)
    }
    // The view model factory keeps the first test's Application in a static field.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    @Suppress("UNCHECKED_CAST")
    val zustand = AlarmDienst::class.java.getDeclaredField("zustand").apply { isAccessible = true }
        .get(null) as MutableStateFlow<List<AlarmInhalt>>
    zustand.value = emptyList()
    AlarmDienst.alarmSichtbar = false
}

fun termin(
    titel: String,
    datum: LocalDate,
    zeit: LocalTime,
    wiederholung: Wiederholung = Wiederholung.KEINE,
    notiz: String = "",
    kategorie: String = "arzt",
    geaendert: Long = 0L,
    id: String = titel,
) = Termin(id, titel, kategorie, notiz, datum, zeit, wiederholung, geaendert)

/** All texts on the screen, in tree order. */
fun texte(knoten: SemanticsNode): List<String> =
    (knoten.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        knoten.children.flatMap { texte(it) }

val app: Application get() = ApplicationProvider.getApplicationContext()

/** The TTS shadow reports a German voice as ready; returns what the app then spoke. */
fun sprachdienstSpricht(): String? {
    ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY)
    val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return null
    shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(tts).lastSpokenText
}

/** A fresh app with these appointments stored, started as the launcher starts it. */
fun starteApp(vararg termine: Termin): ActivityScenario<HauptActivity> {
    frischeApp()
    termine.forEach { TerminSpeicher.hole(app).speichere(it) }
    return ActivityScenario.launch(HauptActivity::class.java)
}

/** The text stands somewhere on the screen, whole or as part of a longer text. */
fun ComposeTestRule.siehe(text: String) =
    assertTrue(text, onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty())
