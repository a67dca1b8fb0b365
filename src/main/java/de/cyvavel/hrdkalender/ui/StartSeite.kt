/*
 * Builds the home screen from three state flows (stored appointments, settings values and missed
 * items), deriving today's and tomorrow's sorted lists from them. A scrolling list holds the
 * greeting banner, warning cards, both day lists and a hidden entry to the relatives' area. Below
 * it, the new-appointment, other-day and read-aloud buttons keep fixed positions. Navigation goes
 * through modell.gehe and speech through modell.lies. A load error in the store disables creating
 * appointments and replaces both day counts with "Nicht verfügbar".
 */
package de.cyvavel.hrdkalender.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import de.cyvavel.hrdkalender.R
import de.cyvavel.hrdkalender.core.Zeit

import java.time.LocalDateTime

/** Startseite: großer Heute/Morgen-Überblick, Neuanlage und Vorlesen. Große Schrift, Zugang für Angehörige. */
@Composable
fun StartSeite(modell: HauptModell) {
    // collectAsStateWithLifecycle only collects while the screen is at least started, so hidden
    // screens do not keep reacting to store changes.
    val termine by modell.speicher.termine.collectAsStateWithLifecycle()
    val werte by modell.einstellungen.werte.collectAsStateWithLifecycle()
    val verpasst by modell.einstellungen.verpasst.collectAsStateWithLifecycle()
    val jetzt = rememberJetzt()
    // Both dates come from jetzt, so passing midnight moves the lists on by one day.
    val heute = jetzt.toLocalDate()
    val morgen = heute.plusDays(1)

    // Keyed on the date rather than on jetzt, so a changing time of day alone does not refilter.
    // sortedBy is stable, so appointments with equal times keep their stored order.
    val termineHeute = remember(termine, heute) {
        termine.filter { it.findetStattAm(heute) }.sortedBy { it.zeit }
    }
    val termineMorgen = remember(termine, morgen) {
        termine.filter { it.findetStattAm(morgen) }.sortedBy { it.zeit }
    }
    // The next appointment is the first of today's sorted list whose time lies strictly after now.
    // With entries at 09:00 and 14:00 at 10:30 it is the 14:00 one. An entry at exactly the
    // current minute does not count. The result is null once all have passed.
    val naechster = termineHeute.firstOrNull {
        LocalDateTime.of(heute, it.zeit).isAfter(jetzt)
    }

    // Freigabe-Warnungen nur anzeigen, solange tatsächlich etwas fehlt — nach
    // dem Beheben oder Freigeben verschwinden sie von selbst.
    val kontext = LocalContext.current
    // Starts as false, so the warning card appears only after the first resume check.
    var fehlt by remember { mutableStateOf(false) }
    // Runs again on every resume, so coming back from system settings or the relatives' area hides
    // or shows the card immediately. The pause block is empty because the check leaves nothing to
    // undo.
    LifecycleResumeEffect(Unit) {
        fehlt = Einrichtung.fehltWichtiges(kontext)
        onPauseOrDispose {}
    }

    // The list takes all height left over by weight(1f), which pins the buttons below it to the
    // bottom edge.
    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
        // Ladefehler ganz oben anzeigen
        if (modell.speicher.ladeFehler) item { LadeFehlerHinweis() }
        // Großes Begrüßungs-Banner mit passendem Bild
        item {
            Karte(
                farbe = Farben.blauHell,
                rand = Farben.blau,
            ) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The picture depends only on the time-of-day bucket of the current time. A
                    // null description treats it as decorative for screen readers.
                    Image(
                        painter = painterResource(Kategorien.tageszeitBild(Zeit.tageszeit(jetzt.toLocalTime()))),
                        contentDescription = null,
                        modifier = Modifier.size(84.dp),
                    )
                    Spacer(Modifier.width(14.dp))
                    Column {
                        // The name is appended with a comma only when it is not blank. A blank
                        // name leaves the greeting on its own.
                        Text(
                            text = Zeit.gruss(jetzt.toLocalTime()) + (if (werte.name.isBlank()) "" else ", ${werte.name}"),
                            color = Farben.text,
                            fontSize = 22.sp,
                        )
                        Text(
                            text = Zeit.wochentag(heute),
                            color = Farben.text,
                            fontSize = 38.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 42.sp,
                        )
                        Text(text = Zeit.tagMonatJahr(heute), color = Farben.text, fontSize = 26.sp)
                        Text(
                            text = Zeit.uhrzeit(jetzt.toLocalTime()),
                            color = Farben.blau,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }

        // Freigabe fehlt: Hinweiskarte, führt in den Bereich für Angehörige.
        if (fehlt) item {
            // The whole card is tappable and leads to the same area as the long-press entry at the
            // bottom.
            Karte(farbe = Farben.goldHell, rand = Farben.gold, onClick = { modell.gehe(Ziel.Angehoerige) }) {
                AngehoerigeKarteInhalt()
            }
        }

        // Verpasstes bleibt sichtbar, bis es bestätigt wird
        if (verpasst.isNotEmpty()) {
            item {
                Karte(farbe = Farben.goldHell, rand = Farben.gold) {
                    Column(Modifier.padding(14.dp)) {
                        Text("Verpasst", color = Farben.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        // Each missed entry is shown as its own line, in the order the settings
                        // list holds them.
                        verpasst.forEach { Text(it, color = Farben.text, fontSize = 22.sp, lineHeight = 28.sp,
                            modifier = Modifier.padding(top = 4.dp)) }
                        Spacer(Modifier.height(10.dp))
                        // Clearing the list makes verpasst empty, which removes the whole card on
                        // the next emission.
                        GrossKnopf("Verstanden", { modell.einstellungen.verpasstLeeren() }, hoehe = 62.dp,
                            schrift = 23.sp)
                    }
                }
            }
        }

        // Heute
        item { Abschnitt("Heute", if (modell.speicher.ladeFehler) "Nicht verfügbar" else Sprechtexte.anzahl(termineHeute.size).trimEnd()) }
        // On a load error an empty list falls into the else branch with zero items, so only the
        // header showing "Nicht verfügbar" appears instead of the "no appointment" hint.
        if (termineHeute.isEmpty() && !modell.speicher.ladeFehler) {
            item { LeerHinweis("Heute ist kein Termin.", R.drawable.bild_leer) }
        } else {
            // Ids serve as keys and must be unique within the list, because the lazy list rejects
            // duplicate keys.
            items(termineHeute.size, key = { termineHeute[it].id }) { index ->
                TerminEintrag(termineHeute, index, heute, jetzt, naechster, modell)
            }
        }

        // Morgen
        item {
            // Tomorrow has no empty hint; with no appointments only the header and its count
            // remain.
            Abschnitt("Morgen, ${Zeit.wochentag(morgen)}",
                if (modell.speicher.ladeFehler) "Nicht verfügbar"
                else Sprechtexte.anzahl(termineMorgen.size).trimEnd())
        }
        // A repeating appointment can stand in both lists, so tomorrow's keys get their own prefix.
        items(termineMorgen.size, key = { "morgen|${termineMorgen[it].id}" }) { index ->
            MorgenEintrag(termineMorgen, index, morgen, jetzt, modell)
        }

        // Unauffälliger Zugang für Angehörige, auch wenn alles eingerichtet ist
        item {
            HalteZugang { modell.gehe(Ziel.Angehoerige) }
        }
        }

        // Knöpfe bleiben unten sichtbar, auch wenn die Liste länger wird.
        Spacer(Modifier.height(8.dp))
        // Disabled while the store reports a load error, so nothing new is created on top of data
        // that failed to load.
        GrossKnopf("Neuer Termin",
            onClick = { modell.gehe(Ziel.Neu()) },
            bild = Icons.Filled.Add,
            aktiv = !modell.speicher.ladeFehler,
            hoehe = 84.dp,
            schrift = 30.sp,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            HellKnopf("Anderer Tag", { modell.gehe(Ziel.TagWahl) }, Modifier.weight(1f),
                bild = Icons.Filled.DateRange, schrift = 21.sp)
            // The text is built at click time from the lists of the current composition. Only
            // today's overview receives the current time; tomorrow's omits it. Both parts are
            // joined by a space into one utterance.
            HellKnopf("Vorlesen", {
                val heuteText = Sprechtexte.tagesUeberblick(heute, heute, termineHeute, jetzt.toLocalTime())
                val morgenText = Sprechtexte.tagesUeberblick(morgen, heute, termineMorgen)
                modell.lies("$heuteText $morgenText")
            }, Modifier.weight(1f), bild = ImageVector.vectorResource(R.drawable.ic_lautsprecher),
                schrift = 21.sp)
        }
    }
}

/**
 * Section header. Without zusatz only the title line is drawn.
 */
@Composable
fun Abschnitt(titel: String, zusatz: String? = null) {
    Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        Text(titel, color = Farben.text, fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 36.sp)
        if (zusatz != null) Text(zusatz, color = Farben.grau, fontSize = 21.sp)
    }
}

/**
 * Inconspicuous entry to the relatives' area. It triggers either through a long hold or through an
 * accessibility click.
 */
@Composable
private fun HalteZugang(onGehalten: () -> Unit) {
    // onPress stores the start time and suspends in tryAwaitRelease until the finger lifts (true)
    // or the gesture is cancelled (false). It fires only on release after at least 3000 ms. Held
    // 3.2 s and released, it opens. Released at 2.9 s, or dragged away and cancelled, nothing
    // happens.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 28.dp)
            .semantics {
                // Screen-reader users cannot hold for three seconds, so this action opens the area
                // directly and returns true to report the action as handled.
                onClick("Angehörigenbereich öffnen") {
                    onGehalten(); true
                }
            }
            .pointerInput(Unit) {
                // Nur nach langem Halten auslösen
                detectTapGestures(onPress = {
                    val urspr = System.currentTimeMillis()
                    val ok = tryAwaitRelease()
                    if (ok && System.currentTimeMillis() - urspr >= 3000) onGehalten()
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        // The text states the same three seconds the press handler checks, so both must change
        // together.
        Text(
            "Für Angehörige: 3 Sekunden halten",
            color = Farben.grau,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(16.dp),
        )
    }
}
