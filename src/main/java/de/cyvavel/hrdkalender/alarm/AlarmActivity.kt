/*
 * Shows a full-screen reminder for the list in AlarmDienst.aktiv. The activity observes that list,
 * renders its first entry through AlarmBild and finishes once the list is empty. Pressing the
 * button passes that entry's id to AlarmDienst.bestaetige, and when the list then changes,
 * recomposition shows the next entry or closes the screen. onStart and onStop keep
 * AlarmDienst.alarmSichtbar in step with whether the activity is visible. AlarmBild holds no state
 * except a clock that ticks each second.
 */
package de.cyvavel.hrdkalender.alarm

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.cyvavel.hrdkalender.core.Zeit
import de.cyvavel.hrdkalender.ui.Farben
import de.cyvavel.hrdkalender.ui.Kategorien
import de.cyvavel.hrdkalender.ui.GrossKnopf
import de.cyvavel.hrdkalender.ui.KalenderThema

import java.time.LocalTime

import kotlinx.coroutines.delay

/**
 * Die Vollbild-Erinnerung, auch über dem Sperrbildschirm (siehe Manifest). Sie zeigt den ersten
 * Eintrag aus [AlarmDienst.aktiv]; Verstanden bestätigt ihn, nach dem letzten schließt sie sich.
 */
class AlarmActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display from dimming or turning off while this window is shown, so the
        // reminder stays readable until it is confirmed.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            KalenderThema {
                // collectAsState recomposes this block on every change to aktiv, so confirming an
                // entry brings up the next one without any further call from here.
                val aktiv by AlarmDienst.aktiv.collectAsState()
                val erster = aktiv.firstOrNull()
                if (erster == null) {
                    // LaunchedEffect(Unit) runs finish once when this branch enters composition,
                    // rather than as a side effect on every recomposition.
                    LaunchedEffect(Unit) { finish() }
                } else {
                    // The lambda captures erster from this composition, so the id confirmed is the
                    // one on screen. aktiv.size counts the shown entry too.
                    AlarmBild(erster, aktiv.size) { AlarmDienst.bestaetige(this, erster.id) }
                }
            }
        }
    }

    // Solange sie sichtbar ist, öffnet der Dienst sie nicht erneut.
    override fun onStart() {
        super.onStart()
        AlarmDienst.alarmSichtbar = true
    }

    override fun onStop() {
        // The flag is cleared in onStop, not onDestroy, so an activity that is only covered by
        // another window counts as not visible.
        AlarmDienst.alarmSichtbar = false
        super.onStop()
    }
}

/** Der Vollbild-Bildschirm beim Alarm: Symbol, Zeit und ein einziger großer Knopf. */
@Composable
private fun AlarmBild(
    inhalt: AlarmInhalt,
    anzahl: Int,
    onVerstanden: () -> Unit
) {
    // Live-Uhr, die sich jede Sekunde aktualisiert.
    var zeit by remember { mutableStateOf(LocalTime.now()) }
    // The effect is keyed on Unit, so it keeps running when a new inhalt arrives. It is cancelled
    // only when AlarmBild leaves composition, which ends the endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            zeit = LocalTime.now()
            delay(1000)
        }
    }

    // Only the middle column has weight(1f), so the clock, button and button hint are measured
    // first. The middle part takes whatever height is left.
    Column(
        Modifier
            .fillMaxSize()
            .background(Farben.hintergrund)
            .systemBarsPadding()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Oben: aktuelle Uhrzeit zur Orientierung.
        Text(
            "Es ist " + Zeit.uhrzeit(zeit),
            color = Farben.grau,
            fontSize = 22.sp
        )

        // Mittelteil scrollt, falls die Texte sehr lang sind – der Knopf bleibt unten sichtbar.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Kategorien.bild maps the category to a drawable resource. The image is decorative,
            // so it has no content description, and the headings below carry the meaning.
            Image(
                painter = painterResource(Kategorien.bild(inhalt.kategorie)),
                contentDescription = null,
                modifier = Modifier.size(132.dp)
            )
            Spacer(Modifier.height(12.dp))
            Text(
                inhalt.ueberschrift,
                color = Farben.blau,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 40.sp
            )
            Spacer(Modifier.height(8.dp))
            Text(
                inhalt.titel,
                color = Farben.text,
                fontSize = 42.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 48.sp
            )
            Spacer(Modifier.height(12.dp))
            // One centred Text is drawn for each line. An empty zeilen list adds nothing between
            // the title and the hint.
            inhalt.zeilen.forEach { zeile ->
                Text(
                    zeile,
                    modifier = Modifier.padding(vertical = 2.dp),
                    color = Farben.text,
                    fontSize = 27.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 36.sp
                )
            }
            // anzahl includes the entry on screen, so the hint appears only when at least one more
            // is waiting.
            if (anzahl > 1) {
                Spacer(Modifier.height(12.dp))
                // The count excludes the shown entry. With anzahl 2 this gives the singular "1
                // Hinweis", and with anzahl 4 it gives "noch 3 Hinweise".
                val hinweis = if (anzahl == 2) "Danach kommt noch 1 Hinweis."
                              else "Danach kommen noch ${anzahl - 1} Hinweise."
                Text(hinweis, color = Farben.grau, fontSize = 21.sp, textAlign = TextAlign.Center)
            }
        }

        Spacer(Modifier.height(10.dp))
        // The click goes straight to onVerstanden, and the button gets a fixed large height so it
        // stays easy to hit.
        GrossKnopf(
            "Verstanden",
            onClick = onVerstanden,
            hoehe = 104.dp,
            schrift = 34.sp,
            bild = Icons.Filled.Check
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Hier drücken. Dann hört der Ton auf.",
            color = Farben.grau,
            fontSize = 20.sp,
            textAlign = TextAlign.Center
        )
    }
}
