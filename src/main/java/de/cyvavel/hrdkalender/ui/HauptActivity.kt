/*
 * Hosts the app's Compose interface in a single activity. It reads the top entry of the model's
 * navigation stack and shows the matching page, and the back key pops that stack through the
 * model. Every onStart clears out stored data against today's date and then runs alarm planning
 * again, and onStop calls modell.still().
 */
package de.cyvavel.hrdkalender.ui

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.cyvavel.hrdkalender.alarm.AlarmPlaner
import de.cyvavel.hrdkalender.core.Protokoll
import java.time.LocalDate

/** Die Navigation ist ein manueller Stapel (siehe [Ziel]); angezeigt wird das oberste Ziel. */
class HauptActivity : ComponentActivity() {

    /**
     * viewModels() keeps the same model across recreation such as rotation, so the navigation
     * stack survives it.
     */
    private val modell: HauptModell by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Randlos: Inhalt bis zur Systemleiste.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        Protokoll.starte(this)
        setContent {
            KalenderThema {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Farben.hintergrund)
                        // Bei randlos muss der Inhalt die Systemleisten freilassen.
                        .systemBarsPadding()
                        .imePadding()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // last() throws on an empty list, so the stack must always hold at least one
                    // entry.
                    val ziel = modell.stapel.last()
                    // Zurück nur, solange mehr als ein Ziel auf dem Stapel liegt und nicht die
                    // Neuanlage offen ist.
                    val zurueckAktiv = modell.stapel.size > 1 && ziel !is Ziel.Neu
                    // When this handler is disabled, the back key goes to the system's default
                    // handling instead of the model.
                    BackHandler(enabled = zurueckAktiv) { modell.zurueck() }
                    // The when has no else branch, so adding a new Ziel subtype means adding a
                    // page here.
                    when (ziel) {
                        is Ziel.Start -> StartSeite(modell)
                        is Ziel.Neu -> TerminAssistent(modell, ziel)
                        is Ziel.Tag -> TagSeite(modell, ziel.datum)
                        is Ziel.TagWahl -> TagWahlSeite(modell)
                        is Ziel.Detail -> DetailSeite(modell, ziel)
                        is Ziel.Angehoerige -> AngehoerigeSeite(modell)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            // If the cleanup throws, the catch also skips the alarm planning below.
            modell.speicher.raeumeAuf(LocalDate.now())
            AlarmPlaner.verarbeite(this, "AppStart")
        } catch (e: Exception) {
            // A failure is only logged, so the app keeps starting even when cleanup or planning
            // fails.
            Protokoll.e("HauptActivity", "Planung fehlgeschlagen", e)
        }
    }

    override fun onStop() {
        // Called before super.onStop(), while the activity is still in its started state.
        modell.still()
        super.onStop()
    }
}
