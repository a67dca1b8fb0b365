package de.cyvavel.hrdkalender.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import de.cyvavel.hrdkalender.R
import de.cyvavel.hrdkalender.data.Termin
import de.cyvavel.hrdkalender.data.Wiederholung
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID

@Composable
fun TerminAssistent(
    modell: HauptModell,
    terminZumBearbeiten: Termin?,
    datum: LocalDate,
    zeit: LocalTime,
) {
    // The wizard runs WAS, WIE_OFT, WANN, WOMIT, FERTIG. The step lives only in remembered state,
    // so it starts at WAS whenever this composable enters the composition.
    var schritt by remember { mutableStateOf(Schritt.WAS) }
    var speichernLaeuft by remember { mutableStateOf(false) }
    var speicherFehler by remember { mutableStateOf(false) }
    val istBearbeiten = terminZumBearbeiten != null
    // A new entry starts with Kategorien.vorlesen. The state below holds only its id.
    val standardKategorie = terminZumBearbeiten?.kategorie ?: Kategorien.vorlesen
    var titel by remember { mutableStateOf(terminZumBearbeiten?.titel ?: "") }
    var kategorie by remember { mutableStateOf(Kategorien.id(standardKategorie)) }
    var beschreibung by remember { mutableStateOf(terminZumBearbeiten?.beschreibung ?: "") }
    var wiederholung by remember { mutableStateOf(terminZumBearbeiten?.wiederholung ?: Wiederholung.NIE) }
    // Resolved from the id again on every recomposition, so it follows the latest choice.
    val ausgewaehlteKategorie = Kategorien.anhandId(kategorie)

    // System back leaves the whole wizard, the same as the top bar arrow. It does not go back one
    // step.
    BackHandler { zurueckZumStart(modell) }

    Screen(
        title = if (istBearbeiten) "Termin ändern" else "Neuer Termin",
        subtitle = schritt.name,
        onBack = { zurueckZumStart(modell) },
    ) {
        if (speicherFehler) {
            Karte {
                Text(
                    text = "Fehler beim Speichern! Bitte Angehörige um Hilfe bitten.",
                    color = Farben.gold,
                    fontSize = 22.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (schritt) {
                // Choosing a category moves on at once, with no confirm button.
                Schritt.WAS -> WasSchritt { gewaehlte ->
                    kategorie = gewaehlte.id
                    schritt = Schritt.WIE_OFT
                }
                Schritt.WIE_OFT -> WiederholungSchritt(
                    ruhe = modell.ruheModus,
                    wiederholung = wiederholung,
                ) { gewaehlte ->
                    wiederholung = gewaehlte
                }
                Schritt.WANN -> WannSchritt(zeitFormat = modell.zeitFormat, datum = datum, zeit = zeit)
                Schritt.WOMIT -> WomitSchritt(
                    modell = modell,
                    kategorie = ausgewaehlteKategorie,
                    titel = titel,
                    beschreibung = beschreibung,
                    onTitel = { titel = it },
                    onBeschreibung = { beschreibung = it },
                )
                Schritt.FERTIG -> FertigSchritt(
                    modell = modell,
                    wiederholung = wiederholung,
                    datum = datum,
                    zeit = zeit,
                )
            }
        }

        when (schritt) {
            Schritt.WOMIT -> Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                AssistentKnopf(
                    modifier = Modifier.weight(1f),
                    text = "Zurück",
                    enabled = !speichernLaeuft,
                ) {
                    modell.spieleKlang(R.raw.klang_klick)
                    modell.lies("Zurück.")
                    schritt = Schritt.WANN
                }
                AssistentKnopf(
                    modifier = Modifier.weight(1f),
                    text = if (speichernLaeuft) "Speichert..." else "Speichern",
                    enabled = titel.isNotBlank() && !speichernLaeuft,
                    primary = true,
                ) {
                    // Ignore repeated taps while a save is already running
                    if (speichernLaeuft) return@AssistentKnopf
                    // Set before the Termin is built, so the button disables itself and the guard
                    // above stops a second save from the same tap burst.
                    speichernLaeuft = true
                    // An edited entry keeps its id. A new entry gets a fresh random UUID string.
                    val id = terminZumBearbeiten?.id ?: UUID.randomUUID().toString()
                    val neuerTermin = Termin(
                        id,
                        titel.trim(),
                        kategorie.ifBlank { "sonstiges" },
                        beschreibung.trim(),
                        datum,
                        zeit,
                        wiederholung,
                        System.currentTimeMillis(),
                    )
                    // On success speichernLaeuft stays true. Only a failed save clears it, so the
                    // user can try again.
                    if (modell.speichere(neuerTermin)) {
                        modell.spieleKlang(R.raw.klang_erfolg)
                        schritt = Schritt.FERTIG
                    } else {
                        // The error card stays visible from now on. No path in this composable
                        // clears speicherFehler.
                        speichernLaeuft = false
                        speicherFehler = true
                        modell.lies("Speichern nicht möglich. Bitte Angehörige um Hilfe bitten.")
                    }
                }
            }
            Schritt.FERTIG -> Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                AssistentKnopf(
                    modifier = Modifier.weight(1f),
                    text = "Noch einen Termin",
                    primary = true,
                ) {
                    modell.spieleKlang(R.raw.klang_klick)
                    modell.lies("Noch einen Termin.")
                    schritt = Schritt.WAS
                }
                AssistentKnopf(
                    modifier = Modifier.weight(1f),
                    text = "Fertig",
                ) {
                    modell.spieleKlang(R.raw.klang_klick)
                    modell.lies("Fertig.")
                    zurueckZumStart(modell)
                }
            }
            else -> AssistentKnopf(
                text = "Zurück",
                enabled = !speichernLaeuft,
                modifier = Modifier.fillMaxWidth(),
            ) {
                modell.spieleKlang(R.raw.klang_klick)
                // Each step maps to the one before it. WAS stays on WAS.
                schritt = when (schritt) {
                    Schritt.WAS -> Schritt.WAS
                    Schritt.WIE_OFT -> Schritt.WAS
                    Schritt.WANN -> Schritt.WIE_OFT
                    Schritt.WOMIT -> Schritt.WANN
                    Schritt.FERTIG -> {
                        modell.lies("Zurück zum Start.")
                        zurueckZumStart(modell)
                        Schritt.FERTIG
                    }
                }
            }
        }
    }

    Dekoration()
}

private fun zurueckZumStart(modell: HauptModell) {
    modell.spieleKlang(R.raw.klang_klick)
    modell.zumStart()
}

@Composable
private fun WasSchritt(onWahl: (Kategorie) -> Unit) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Two cards per row. With an odd count, for example 5 categories giving rows of 2, 2 and
        // 1, the lone last card takes the full row width because of weight(1f).
        Kategorien.alle.chunked(2).forEach { zeile ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                zeile.forEach { kategorie ->
                    Karte(
                        modifier = Modifier.weight(1f),
                        onClick = { onWahl(kategorie) },
                    ) {
                        Column(
                            modifier = Modifier.padding(10.dp).fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Image(
                                painter = painterResource(kategorie.bild),
                                contentDescription = null,
                                modifier = Modifier.size(86.dp),
                            )
                            Text(
                                text = kategorie.name,
                                color = Farben.text,
                                fontSize = 23.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                lineHeight = 27.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}
