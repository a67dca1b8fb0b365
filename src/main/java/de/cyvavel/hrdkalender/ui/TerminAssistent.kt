package de.cyvavel.hrdkalender.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.cyvavel.hrdkalender.core.Protokoll
import de.cyvavel.hrdkalender.core.Zeit
import de.cyvavel.hrdkalender.data.Wiederholung
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Assistent für einen neuen oder zu ändernden Termin.
 * Im Termin-ändern-Modus springt der Assistent direkt in die Prüf-Seite.
 */
@Composable
fun TerminAssistent(modell: HauptModell, ziel: Ziel.Neu) {
    // Looked up only once, on first composition. If an id is given but no entry is found, this
    // stays null and the normal new-appointment flow runs from the first step.
    val bestehend = remember { ziel.bearbeiteId?.let { modell.speicher.finde(it) } }

    // When editing an existing appointment, every field is prefilled, so the dialog opens on the
    // review page.
    var schritt by remember { mutableStateOf(if (bestehend != null) Schritt.PRUEFEN else Schritt.WAS) }
    var kategorie by remember { mutableStateOf(bestehend?.kategorie ?: "") }
    var titel by remember { mutableStateOf(bestehend?.titel ?: "") }
    var datum by remember { mutableStateOf(bestehend?.datum ?: ziel.datum) }
    var stunde by remember { mutableStateOf(bestehend?.zeit?.hour) }
    var minute by remember { mutableStateOf(bestehend?.zeit?.minute) }
    var wiederholung by remember { mutableStateOf(bestehend?.wiederholung ?: Wiederholung.KEINE) }
    var notiz by remember { mutableStateOf(bestehend?.notiz ?: "") }
    // Nach Erreichen der Prüf-Seite führt jede Änderung direkt dorthin zurück.
    var ausPruefung by remember { mutableStateOf(bestehend != null) }
    var speicherFehler by remember { mutableStateOf(false) }
    var speichert by remember { mutableStateOf(false) }
    val jetzt = rememberJetzt()
    val heute = jetzt.toLocalDate()

    fun zurueck() {
        // Back on the first step closes the dialog. When editing, back on the review page also
        // closes it, because the earlier steps were never visited.
        if (schritt == Schritt.WAS || (bestehend != null && schritt == Schritt.PRUEFEN)) {
            modell.schliessen()
            return
        }
        // Both the calendar and the hour step return to the day list. The note step returns to the
        // review page it was opened from.
        schritt = when (schritt) {
            Schritt.WAS -> Schritt.WAS
            Schritt.TEXT -> Schritt.WAS
            Schritt.TAG -> Schritt.TEXT
            Schritt.KALENDER -> Schritt.TAG
            Schritt.STUNDE -> Schritt.TAG
            Schritt.MINUTE -> Schritt.STUNDE
            Schritt.PRUEFEN -> Schritt.MINUTE
            Schritt.NOTIZ -> Schritt.PRUEFEN
            Schritt.FERTIG -> Schritt.FERTIG
        }
    }

    BackHandler { zurueck() }

    val frage = when (schritt) {
        Schritt.WAS -> "Was für ein Termin ist es?"
        Schritt.TEXT -> "Wie heißt der Termin?"
        Schritt.TAG -> "An welchem Tag?"
        Schritt.KALENDER -> "Bitte den Tag antippen."
        Schritt.STUNDE -> "Um wie viel Uhr?"
        Schritt.MINUTE -> "Und wie viele Minuten?"
        Schritt.PRUEFEN -> "Stimmt alles?"
        Schritt.NOTIZ -> "Was soll dazu gemerkt werden?"
        Schritt.FERTIG -> "Gespeichert!"
    }
    // Bei jedem Schrittwechsel wird die Frage angesagt, auf der Prüf-Seite der ganze Termin.
    LaunchedEffect(schritt) {
        Protokoll.i("TerminAssistent", "Schritt=$schritt")
        val aussage = when (schritt) {
            Schritt.PRUEFEN -> {
                val d = datum
                // If date, hour or minute is still missing, only the question is read out instead
                // of the full summary.
                if (d == null || stunde == null || minute == null) frage
                else {
                    val tag = Sprechtexte.tagName(d, heute)
                    "${titel}. ${tag}, um ${Zeit.uhrzeitGesprochen(LocalTime.of(stunde!!, minute!!))}. " +
                        "Stimmt alles? Dann unten auf Ja, speichern drücken."
                }
            }
            // Read when FERTIG is entered, after speichereTermin has finished, so it reflects the
            // scheduling result of this save.
            Schritt.FERTIG -> if (modell.alarmPlanungFehler) {
                "Gespeichert. Die Erinnerung konnte nicht geplant werden. Bitte Angehörige um Hilfe bitten."
            } else {
                "Gespeichert. Ich erinnere rechtzeitig daran."
            }
            else -> frage
        }
        modell.fuehre(aussage)
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        if (schritt != Schritt.FERTIG) {
            KopfLeiste(
                titel = frage,
                onZurueck = { zurueck() },
                onSchliessen = { modell.schliessen() },
                untertitel = if (bestehend != null) "Termin ändern" else "Neuer Termin: Schritt ${schritt.nummer} von 4",
            )
        }

        when (schritt) {
            Schritt.WAS -> {
                WasSchritt(onKategorie = { k ->
                    kategorie = k.name
                    schritt = if (ausPruefung && datum != null) Schritt.PRUEFEN else Schritt.TEXT
                })
            }
            Schritt.TEXT -> {
                TextSchritt(
                    modell = modell,
                    wert = titel,
                    platzhalter = "Zum Beispiel: Fußpflege",
                    mehrzeilig = false,
                    onWert = {
                        titel = it
                        schritt = if (ausPruefung && datum != null) Schritt.PRUEFEN else Schritt.TAG
                    },
                )
            }
            Schritt.TAG -> {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    TagListe(
                        heute,
                        7,
                        { d -> datum = d; schritt = if (ausPruefung) Schritt.PRUEFEN else Schritt.STUNDE },
                        { schritt = Schritt.KALENDER },
                    )
                }
            }
            Schritt.KALENDER -> {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    MonatsKalender(
                        auswahl = heute,
                        heute = heute,
                        onDatum = { d -> modell.istErlaubt(d) },
                        onAuswahl = { d -> datum = d; schritt = if (ausPruefung) Schritt.PRUEFEN else Schritt.STUNDE },
                    )
                }
            }
            Schritt.STUNDE -> {
                // Am heutigen Tag ohne Wiederholung beginnt die Auswahl bei der aktuellen Stunde.
                val ohne = datum != heute || wiederholung != Wiederholung.KEINE
                StundenSchritt(
                    stunde = if (ohne) 0 else jetzt.hour,
                    onStunde = { s -> stunde = s; schritt = Schritt.MINUTE },
                )
            }
            Schritt.MINUTE -> {
                MinutenSchritt(
                    stunde = stunde ?: 0,
                    onMinute = { m -> minute = m; ausPruefung = true; schritt = Schritt.PRUEFEN },
                )
            }
            Schritt.PRUEFEN -> {
                // A missing hour or minute counts as 0. An existing appointment without a time is
                // shown and saved as 00:00.
                val z = LocalTime.of(stunde ?: 0, minute ?: 0)
                val d = datum ?: heute
                // Ein einmaliger Termin, der nicht mehr in der Zukunft liegt, kann nicht gespeichert werden.
                val vergangen = wiederholung == Wiederholung.KEINE && !LocalDateTime.of(d, z).isAfter(jetzt)
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    PruefZeile("Was", titel, Kategorien.bild(kategorie)) { schritt = Schritt.WAS }
                    PruefZeile("Tag", Zeit.tagBezeichnung(d, heute), null) { schritt = Schritt.TAG }
                    PruefZeile("Uhrzeit", Zeit.uhrzeit(z), null) { schritt = Schritt.STUNDE }
                    PruefZeile(
                        titel = "Notiz",
                        wert = notiz.ifBlank { "Keine" },
                        bild = null,
                        onKlick = { schritt = Schritt.NOTIZ },
                    )
                    Karte {
                        Text("Wiederholung", fontSize = 20.sp)
                        // The button of the current choice is disabled, which marks it as
                        // selected. Changing the choice recomputes the past check above.
                        Wiederholung.entries.forEach { w ->
                            GrossKnopf(
                                text = w.name,
                                onClick = { wiederholung = w },
                                aktiv = w != wiederholung,
                            )
                        }
                    }
                    if (vergangen) {
                        Karte(
                            hintergrund = Farben.GoldHell,
                            rand = Farben.Gold,
                        ) {
                            Text(
                                "Diese Uhrzeit ist schon vorbei. Bitte eine spätere Uhrzeit wählen.",
                                fontSize = 20.sp,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                if (speicherFehler) {
                    Text(
                        "Speichern nicht möglich. Bitte erneut versuchen oder Angehörige um Hilfe bitten.",
                        color = Farben.Rot,
                        fontSize = 20.sp,
                        lineHeight = 26.sp,
                    )
                }
                GrossKnopf(
                    text = "Ja, speichern",
                    onClick = {
                        speichert = true
                        speicherFehler = false
                        val ergebnis = modell.speichereTermin(
                            bestehend = bestehend,
                            titel = titel,
                            datum = d,
                            zeit = z,
                            wiederholung = wiederholung,
                            notiz = notiz,
                            kategorie = kategorie,
                        )
                        speichert = false
                        if (ergebnis != null) {
                            schritt = Schritt.FERTIG
                        } else {
                            speicherFehler = true
                        }
                    },
                    hoehe = 88.dp,
                    schriftGroesse = 30.sp,
                    icon = Icons.Filled.Check,
                    aktiv = !speichert && !vergangen && titel.isNotBlank(),
                )
            }
            Schritt.NOTIZ -> {
                TextSchritt(
                    modell = modell,
                    wert = notiz,
                    platzhalter = "Zum Beispiel: Versichertenkarte mitnehmen",
                    mehrzeilig = true,
                    onWert = {
                        notiz = it
                        schritt = Schritt.PRUEFEN
                    },
                )
            }
            Schritt.FERTIG -> {
                // Computed with the same fallbacks as on the review page, so the confirmation
                // shows exactly the values that were saved.
                val d = datum ?: heute
                val z = LocalTime.of(stunde ?: 0, minute ?: 0)
                FertigSchritt(
                    titel = titel,
                    datum = d,
                    uhrzeit = z,
                    wiederholung = wiederholung,
                    jetzt = jetzt,
                    fehler = modell.alarmPlanungFehler,
                    onFertig = { modell.schliessen() },
                )
            }
        }
    }
}
