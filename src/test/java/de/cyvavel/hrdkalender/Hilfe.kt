package de.cyvavel.hrdkalender

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.cyvavel.hrdkalender.alarm.AlarmDienst
import de.cyvavel.hrdkalender.alarm.AlarmInhalt
import de.cyvavel.hrdkalender.data.Einstellungen
import de.cyvavel.hrdkalender.data.Termin
import de.cyvavel.hrdkalender.data.TerminSpeicher
import de.cyvavel.hrdkalender.data.Wiederholung
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The app's singletons outlive one Robolectric test, while each test gets a new app and new files:
 * every test starts from a fresh store, fresh settings and no active reminders.
 */
fun frischeApp() {
    for (klasse in listOf(TerminSpeicher::class.java, Einstellungen::class.java)) {
        klasse.getDeclaredField("instanz").apply { isAccessible = true }.set(null, null)
    }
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
