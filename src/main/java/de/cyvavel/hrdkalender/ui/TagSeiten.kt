/*
 * Builds three Compose screens for a day calendar: the appointments of one day, a picker for
 * choosing a day, and the details of one appointment. Each screen reads the shared list
 * modell.speicher.termine and takes the current time from rememberJetzt. Screens move between each
 * other only through modell with Ziel values. Changing the day and choosing a day call ersetze,
 * while opening a detail, a new entry or an edit calls gehe. Spoken output goes through
 * modell.lies.
 */
package de.cyvavel.hrdkalender.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.cyvavel.hrdkalender.R
import de.cyvavel.hrdkalender.core.Zeit
import de.cyvavel.hrdkalender.data.Wiederholung
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Seite fuer einen einzelnen Tag: Kopfleiste, Blaettern zum Tag davor
 * und danach, die Liste der Termine und Knoepfe fuer einen neuen
 * Termin, einen anderen Tag und das Vorlesen.
 */
@Composable
fun TagSeite(modell: HauptModell, datum: LocalDate) {
    // Collecting the flow recomposes this screen whenever the stored list changes, so the
    // filtering below sees every change.
    val alleTermine by modell.speicher.termine
        .collectAsStateWithLifecycle()
    // heute comes from jetzt, so the check for "today", the highlight and the rule for past days
    // all use the same moment.
    val jetzt = rememberJetzt()
    val heute = jetzt.toLocalDate()

    // Nur die Termine, die an diesem Tag stattfinden.
    val tagesTermine = remember(alleTermine, datum) {
        // Keyed on alleTermine and datum, so filtering and sorting run again only when the list or
        // the day changes. Sorting by zeit gives time order, for example entries at 14:00, 9:30
        // and 18:00 appear as 9:30, 14:00, 18:00.
        alleTermine
            .filter { it.findetStattAm(datum) }
            .sortedBy { it.zeit }
    }

    // Die naechste Aufgabe an diesem Tag, falls es der heutige ist:
    // der erste Termin, der noch nicht vorbei ist.
    val naechsterTermin = if (datum == heute) {
        // Because the list is sorted, the first match is the earliest open entry. isAfter is
        // strict, so with jetzt at 10:15 and entries at 9:00, 10:15 and 11:00, only 11:00 is
        // highlighted. If all entries are past, the result is null and nothing is highlighted.
        tagesTermine.firstOrNull {
            LocalDateTime.of(datum, it.zeit).isAfter(jetzt)
        }
    } else {
        null
    }

    // The header's subline reuses the spoken count text, and trimEnd('.') removes every trailing
    // period so it reads as a label.
    Column(modifier = Modifier.fillMaxSize()) {
        // Oben steht der Tag, darunter, wie viele Termine an diesem
        // Tag anstehen.
        KopfLeiste(
            Zeit.tagBezeichnung(datum, heute),
            { modell.zurueck() },
            unterzeile = Sprechtexte.anzahl(tagesTermine.size)
                .trimEnd('.')
        )

        // Tag wechseln, rueckwaerts und vorwaerts.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // minusDays crosses month and year borders, so the first of a month leads to the last
            // day of the previous month. weight(1f) on both buttons gives each half of the row.
            HellKnopf(
                text = "Tag davor",
                onClick = {
                    modell.ersetze(
                        Ziel.Tag(datum.minusDays(1))
                    )
                },
                modifier = Modifier.weight(1f),
                hoehe = 60.dp,
                schrift = 20.sp,
                bild = Icons.AutoMirrored.Filled.KeyboardArrowLeft
            )
            // plusDays works the same way forward, so the last day of a month leads to the first
            // of the next.
            HellKnopf(
                text = "Tag danach",
                onClick = {
                    modell.ersetze(
                        Ziel.Tag(datum.plusDays(1))
                    )
                },
                modifier = Modifier.weight(1f),
                hoehe = 60.dp,
                schrift = 20.sp,
                bild = Icons.AutoMirrored.Filled.KeyboardArrowRight
            )
        }

        Spacer(Modifier.height(10.dp))

        // weight(1f) lets the list take only the height left over, so the buttons below stay on
        // screen however many entries there are.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The load error hint comes first. While ladeFehler is set, the empty hint is
            // suppressed, because an empty list then does not mean that the day is free.
            if (modell.speicher.ladeFehler) {
                item { LadeFehlerHinweis() }
            }
            if (tagesTermine.isEmpty() &&
                !modell.speicher.ladeFehler
            ) {
                item { LeerHinweis("An diesem Tag ist kein Termin.", R.drawable.bild_leer) }
            } else {
                // Keys by id keep each card's state attached to its entry when the list changes.
                // LazyColumn requires these keys to be unique. The highlight compares each entry
                // with naechsterTermin using ==.
                items(tagesTermine, key = { it.id }) { termin ->
                    // The card marks a past entry itself from jetzt.
                    TerminKarte(
                        termin = termin,
                        tag = datum,
                        jetzt = jetzt,
                        hervorheben = termin == naechsterTermin,
                        onClick = {
                            modell.gehe(
                                Ziel.Detail(
                                    termin.id,
                                    datum
                                )
                            )
                        }
                    )
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // Neuer Termin an diesem Tag, nicht fuer vergangene Tage.
        if (!datum.isBefore(heute) &&
            !modell.speicher.ladeFehler
        ) {
            // The button is hidden for days before heute and while a load error is shown. Today
            // itself still gets it. Ziel.Neu carries the day as a preset.
            GrossKnopf(
                text = "Neuer Termin an diesem Tag",
                onClick = {
                    modell.gehe(Ziel.Neu(datum))
                },
                hoehe = 76.dp,
                schrift = 23.sp,
                bild = Icons.Filled.Add
            )
            // The gap belongs to the button's branch, so it disappears together with the button.
            Spacer(Modifier.height(8.dp))
        }

        // Zu einem anderen Tag springen oder den Tag vorlesen lassen.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The picker is opened through ersetze, and its choice calls ersetze again.
            HellKnopf(
                text = "Anderer Tag",
                modifier = Modifier.weight(1f),
                bild = Icons.Filled.DateRange,
                schrift = 21.sp,
                onClick = { modell.ersetze(Ziel.TagWahl) }
            )
            // The spoken overview is built from tagesTermine, so it covers exactly the entries
            // shown in the list.
            HellKnopf(
                text = "Vorlesen",
                modifier = Modifier.weight(1f),
                bild = ImageVector.vectorResource(R.drawable.ic_lautsprecher),
                schrift = 21.sp,
                onClick = {
                    modell.lies(
                        Sprechtexte.tagesUeberblick(
                            tag = datum,
                            heute = heute,
                            liste = tagesTermine
                        )
                    )
                }
            )
        }
    }
}

/**
 * Seite, um einen beliebigen Tag auszuwaehlen: zuerst eine Liste der
 * naechsten Tage, auf Wunsch der ganze Monat. Tage mit Termin werden
 * im Monat markiert.
 */
@Composable
fun TagWahlSeite(modell: HauptModell) {
    // Only the date part of the current time is needed here. It is the start point for the list
    // and for the month.
    val heute = rememberJetzt().toLocalDate()

    // Zeigt die Seite den ganzen Monat statt der Tagesliste?
    var monat by remember { mutableStateOf(false) }

    // The same text serves as the header title and as the prompt passed to modell.fuehre, so what
    // is shown and what is handed over always match.
    val anzeigeText = if (monat) {
        "Bitte den Tag antippen."
    } else {
        "Welchen Tag ansehen?"
    }

    // Die Frage wird bei jedem Wechsel der Ansicht ausgefuehrt.
    LaunchedEffect(monat) {
        // Keyed on monat, this runs on first display and again on each switch between list and
        // month.
        modell.fuehre(anzeigeText)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Zurueck schliesst zuerst die Monatsansicht, dann die Seite.
        KopfLeiste(
            anzeigeText,
            {
                // Back from the month view only switches the view, without navigating. Back from
                // the list leaves the screen.
                if (monat) {
                    monat = false
                } else {
                    modell.zurueck()
                }
            }
        )

        Column(
            modifier = Modifier.verticalScroll(rememberScrollState())
        ) {
            if (monat) {
                // mitTermin reads termine.value anew on each call. This screen does not collect
                // the flow, so a change to the list alone does not recompose it.
                MonatsKalender(
                    heute,
                    null,
                    mitTermin = { tag ->
                        modell.speicher.termine.value.any {
                            it.findetStattAm(tag)
                        }
                    },
                    onWahl = { tag -> modell.ersetze(Ziel.Tag(tag)) }
                )
            } else {
                // Starting from heute, the list offers 7 days. onKalender switches to the month
                // view in place, without navigating.
                TagListe(
                    heute = heute,
                    tage = 7,
                    onWahl = { tag -> modell.ersetze(Ziel.Tag(tag)) },
                    onKalender = { monat = true }
                )
            }
        }
    }
}

/**
 * Seite mit einem einzelnen Termin: Bild, Titel, Tag, Uhrzeit,
 * Wiederholung und Notiz. Darunter Vorlesen, Aendern und Loeschen;
 * Loeschen fragt vorher nach.
 */
@Composable
fun DetailSeite(
    modell: HauptModell,
    ziel: Ziel.Detail
) {
    // Collected like on the day screen, so a deletion or an edit elsewhere shows up here at once.
    val alleTermine = modell.speicher.termine
        .collectAsStateWithLifecycle().value
    // Looked up by id on every recomposition, so the card always shows the stored version of the
    // entry.
    val termin = alleTermine.firstOrNull {
        it.id == ziel.id
    }
    val heute = rememberJetzt().toLocalDate()
    // bestaetigen switches the screen into confirmation mode, and fehlerAnzeige shows the message
    // after a failed deletion. These are declared before the early return, so every composition
    // calls remember in the same order.
    var bestaetigen by remember { mutableStateOf(false) }
    var fehlerAnzeige by remember { mutableStateOf(false) }
    // Verhindert doppeltes Loeschen bei schnellem Tippen.
    var loescht by remember { mutableStateOf(false) }
    // Gibt es den Termin nicht (mehr), geht die Seite zurueck.
    if (termin == null) {
        // LaunchedEffect(Unit) calls zurueck once while the entry is missing. return skips the
        // layout, so no field of a null entry is read.
        LaunchedEffect(Unit) { modell.zurueck() }
        return
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The title and the back action both depend on bestaetigen. Back first leaves the
        // confirmation and only then leaves the screen.
        KopfLeiste(
            if (bestaetigen) {
                "Wirklich löschen?"
            } else {
                "Termin"
            },
            {
                if (bestaetigen) {
                    bestaetigen = false
                } else {
                    modell.zurueck()
                }
            }
        )

        // Der Inhalt scrollt, ohne die Knoepfe darunter mitzunehmen.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The card shows the image, title, day, time, repetition and note, centred one below
            // the other.
            Karte {
                Column(
                    modifier = Modifier
                        .padding(16.dp)
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The image has no contentDescription. The title that follows carries the
                    // meaning. Kategorien.bild picks the drawable from the category.
                    Image(
                        painter = painterResource(
                            Kategorien.bild(termin.kategorie)
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(110.dp)
                    )
                    Text(
                        text = termin.titel,
                        color = Farben.text,
                        fontSize = 38.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        lineHeight = 44.sp
                    )

                    Spacer(Modifier.height(8.dp))

                    // Der Tag, an dem dieser Eintrag angezeigt wird -
                    // bei wiederkehrenden Terminen kann das ein anderer
                    // sein als der urspruengliche.
                    Text(
                        text = Zeit.tagBezeichnung(ziel.datum, heute),
                        color = Farben.text,
                        fontSize = 27.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 34.sp
                    )
                    // The time is shown in blue and bold on its own line after the day.
                    Text(
                        text = "um ${Zeit.uhrzeit(termin.zeit)}",
                        color = Farben.blau,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The repetition line appears only for repeating entries, shown with the text
                    // of their Wiederholung value.
                    if (termin.wiederholung !=
                        Wiederholung.KEINE
                    ) {
                        Text(
                            text = termin.wiederholung.text,
                            color = Farben.gruen,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // A blank note, including one made only of spaces, leaves out both the text
                    // and its gap.
                    if (termin.notiz.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = termin.notiz,
                            color = Farben.text,
                            fontSize = 25.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 32.sp
                        )
                    }
                }
            }

            // Beim Nachfragen: Hinweis, dass alle Wiederholungen
            // mitgeloescht werden.
            if (bestaetigen && termin.wiederholung != Wiederholung.KEINE) {
                Spacer(Modifier.height(10.dp))
                // Shown only during confirmation and only for repeating entries, before the user
                // chooses "Ja".
                Text(
                    text = "Dieser Termin wiederholt sich. "
                        + "Es werden alle Wiederholungen gelöscht.",
                    color = Farben.rot,
                    fontSize = 22.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 28.sp
                )
            }
        } // Scroll-Inhalt Ende

        Spacer(Modifier.height(8.dp))

        // Once set, nothing on this screen resets the flag, so the message stays even after
        // leaving the confirmation.
        if (fehlerAnzeige) {
            Text(
                text = "Löschen nicht möglich. "
                    + "Der Termin bleibt gespeichert.",
                color = Farben.rot,
                fontSize = 20.sp,
                lineHeight = 26.sp
            )
        }

        if (bestaetigen) {
            // In confirmation mode these two buttons replace the normal ones. Keeping the entry is
            // the larger button and is placed first.
            GrossKnopf(
                text = "Nein, behalten",
                hoehe = 84.dp,
                schrift = 28.sp,
                onClick = { bestaetigen = false }
            )
            Spacer(Modifier.height(10.dp))
            // aktiv and the check inside onClick both block a second deletion while the first is
            // running.
            GrossKnopf(
                text = "Ja, löschen",
                bild = Icons.Filled.Delete,
                hoehe = 72.dp,
                farbe = Farben.rot,
                schrift = 24.sp,
                aktiv = !loescht,
                onClick = {
                    if (!loescht) {
                        // The flag is set before modell.loesche is called, whose Boolean result
                        // decides the outcome. On success the flag stays set and the screen goes
                        // back.
                        loescht = true
                        if (modell.loesche(termin.id)) {
                            modell.zurueck()
                        } else {
                            // On failure the flag is cleared so the user can try again. The same
                            // message is shown on screen and spoken.
                            loescht = false
                            fehlerAnzeige = true
                            modell.lies(
                                "Löschen nicht möglich. " +
                                    "Der Termin bleibt gespeichert."
                            )
                        }
                    }
                }
            )
        } else {
            // ziel.datum is passed so the spoken day matches the day shown, even for a repeat on a
            // later day.
            GrossKnopf(
                text = "Vorlesen",
                onClick = {
                    modell.lies(
                        Sprechtexte.termin(
                            termin,
                            ziel.datum,
                            heute
                        )
                    )
                },
                farbe = Farben.blau,
                hoehe = 76.dp,
                bild = ImageVector.vectorResource(R.drawable.ic_lautsprecher)
            )

            Spacer(Modifier.height(10.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Editing opens Ziel.Neu with bearbeiteId. Because it uses gehe, back returns to
                // this screen.
                HellKnopf(
                    text = "Ändern",
                    bild = Icons.Filled.Edit,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        modell.gehe(Ziel.Neu(bearbeiteId = termin.id))
                    }
                )
                // This only switches to confirmation mode. Nothing is deleted until "Ja, löschen"
                // is tapped.
                HellKnopf(
                    text = "Löschen",
                    bild = Icons.Filled.Delete,
                    farbe = Farben.rot,
                    modifier = Modifier.weight(1f),
                    onClick = { bestaetigen = true }
                )
            }
        }
    }
}
