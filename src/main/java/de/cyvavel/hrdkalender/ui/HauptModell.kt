package de.cyvavel.hrdkalender.ui

import android.app.Application
import android.media.AudioManager
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.cyvavel.hrdkalender.alarm.AlarmPlaner
import de.cyvavel.hrdkalender.alarm.Sprecher
import de.cyvavel.hrdkalender.core.Protokoll
import de.cyvavel.hrdkalender.data.Einstellungen
import de.cyvavel.hrdkalender.data.Termin
import de.cyvavel.hrdkalender.data.TerminSpeicher
import de.cyvavel.hrdkalender.data.Wiederholung
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.ceil

/**
 * Der Bildschirmaufbau (Navigation) und das Vorlesen der App.
 *
 * Der Verlauf ist ein kleiner Stapel von Bildschirmen; unten liegt immer der Start.
 */
class HauptModell(app: Application) : AndroidViewModel(app) {

    /**
     * Settings are read at each call, so a changed speech tempo applies to the next reading.
     */
    val speicher = TerminSpeicher.hole(app)
    val einstellungen = Einstellungen.hole(app)

    /** Navigationsstapel; der oberste Eintrag ist der sichtbare Bildschirm. */
    val stapel = mutableStateListOf<Ziel>(Ziel.Start)

    private var vorleser: Sprecher? = null
    private var leseAuftrag: Job? = null

    var alarmPlanungFehler by mutableStateOf(false)
        private set

    /** Legt einen Bildschirm auf den Stapel. */
    fun gehe(ziel: Ziel) {
        // Changing screen cancels any reading, so the old screen's text is not read over the new
        // one.
        still()
        stapel.add(ziel)
        Protokoll.i(M, "Navigation; Tiefe=${stapel.size}")
    }

    /** Ersetzt den aktuellen Bildschirm, ohne einen Zurück-Schritt anzulegen. */
    fun ersetze(ziel: Ziel) {
        still()
        // The stack is never empty, so lastIndex is valid; at depth 1 this replaces Start itself.
        stapel[stapel.lastIndex] = ziel
        Protokoll.i(M, "Navigation ersetzt")
    }

    fun zurueck() {
        still()
        // The size check keeps Start at the bottom; going back on Start does nothing.
        if (stapel.size > 1) stapel.removeAt(stapel.lastIndex)
    }

    fun zumStart() {
        still()
        // Pops everything above Start and leaves Start in place.
        while (stapel.size > 1) stapel.removeAt(stapel.lastIndex)
    }

    /**
     * Liest vor und bricht ein laufendes Vorlesen ab. Ein fehlgeschlagener
     * Vorleser wird nur geschlossen, wenn er noch der aktuelle ist.
     */
    fun lies(text: String) {
        // A new text replaces a reading still running rather than queueing behind it.
        leseAuftrag?.cancel()
        // Stored so still() and the next reading can cancel this job.
        leseAuftrag = viewModelScope.launch {
            sichereMedienLautstaerke()
            // The speaker is created lazily and reused across readings until it fails or the model
            // is cleared.
            val v = vorleser ?: Sprecher(getApplication(), false)
                .also { vorleser = it }
            val ok = v.sprich(text, einstellungen.werte.value.sprechTempo)
            if (!ok) {
                // After dropping a failed speaker, the next reading creates a fresh one.
                if (vorleser === v) { v.schliesse(); vorleser = null }
                Toast.makeText(
                    getApplication(),
                    "Vorlesen nicht möglich. Bitte unter Für Angehörige den Sprachdienst einrichten.",
                    Toast.LENGTH_LONG,
                ).show()
            }
            Protokoll.i(M, "Vorlesen erfolgreich=$ok")
        }
    }

    /** Liest den Text nur vor, wenn die Sprachführung eingeschaltet ist. */
    fun fuehre(text: String) {
        if (einstellungen.werte.value.sprachfuehrung) lies(text)
    }

    fun still() {
        leseAuftrag?.cancel()
        leseAuftrag = null
    }

    /** Speichert und plant die Erinnerungen sofort neu. */
    fun speichere(termin: Termin): Boolean {
        // If storing fails, nothing is rescheduled and the caller gets false.
        if (!speicher.speichere(termin)) return false
        planeNachAenderung("gespeichert")
        return true
    }

    /**
     * Baut den Termin aus den Angaben des Assistenten und speichert ihn. Ein geänderter Termin
     * behält seine Kennung; null, wenn das Speichern scheitert.
     */
    fun speichereTermin(
        bestehend: Termin?,
        titel: String,
        datum: LocalDate,
        zeit: LocalTime,
        wiederholung: Wiederholung,
        notiz: String,
        kategorie: String,
    ): Termin? {
        val termin = Termin(
            bestehend?.id ?: UUID.randomUUID().toString(),
            titel.trim(),
            kategorie.ifBlank { Kategorien.SONSTIGES },
            notiz.trim(),
            datum,
            zeit,
            wiederholung,
            System.currentTimeMillis(),
        )
        return if (speichere(termin)) termin else null
    }

    fun loesche(id: String): Boolean {
        if (!speicher.loesche(id)) return false
        planeNachAenderung("geloescht")
        return true
    }

    fun planeNachAenderung(grund: String) {
        try {
            AlarmPlaner.verarbeite(getApplication(), grund)
            // A successful run clears the flag left by an earlier failed planning.
            alarmPlanungFehler = false
        } catch (e: Exception) {
            Protokoll.e(M, "Alarmplanung nach $grund fehlgeschlagen", e)
            Toast.makeText(
                getApplication(),
                "Termin geändert, aber die Erinnerung konnte nicht geplant werden. " +
                    "Bitte Angehörige um Hilfe bitten.",
                Toast.LENGTH_LONG,
            ).show()
            // The change is already stored, so the call still reports success; only the flag shows
            // the planning failure.
            alarmPlanungFehler = true
        }
    }

    /** Spielt einen Klang einmal ab und gibt den Spieler danach frei. */
    fun spieleKlang(res: Int) {
        try {
            // create returns null if the sound cannot be loaded; then nothing plays.
            val spieler = MediaPlayer.create(getApplication(), res)
            spieler?.setOnCompletionListener { it.release() }
            spieler?.start()
        } catch (e: Exception) {
            Protokoll.w(M, "Klang nicht abspielbar", e)
        }
    }

    /**
     * Hebt die Medienlautstärke auf mindestens 60 % des Höchstwerts an, damit
     * das Vorlesen gehört wird. Sie wird nur angehoben, nie gesenkt.
     */
    private fun sichereMedienLautstaerke() {
        try {
            val am = getApplication<Application>().getSystemService(AudioManager::class.java)
            // ceil rounds up, e.g. max 15 gives 9 and max 7 gives 4.2, so 5.
            val min = ceil(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.6).toInt()
            if (am.getStreamVolume(AudioManager.STREAM_MUSIC) < min) {
                // Flag 0 changes the volume without showing the system volume panel.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, min, 0)
            }
        } catch (e: Exception) {
            Protokoll.w(M, "Medienlautstaerke nicht setzbar", e)
        }
    }

    override fun onCleared() {
        still()
        // The speaker lives as long as the model, so it is closed here.
        vorleser?.schliesse()
        vorleser = null
    }

    companion object { private const val M = "HauptModell" }
}
