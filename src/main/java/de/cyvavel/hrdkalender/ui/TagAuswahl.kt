/*
 * Offers two ways to pick a day and reports the chosen date through onWahl. TagListe shows one
 * button for each of the next tage days, starting with heute, and ends with a button that calls
 * onKalender. MonatsKalender keeps the displayed month as local state and draws it as a
 * Monday-first grid of round day cells. Cells before fruehestes stay visible but cannot be tapped,
 * and the back button is disabled once the month of fruehestes is reached. Which of the two
 * composables is shown, and when to switch between them, is left to the caller.
 */
package de.cyvavel.hrdkalender.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.cyvavel.hrdkalender.core.Zeit

import java.time.LocalDate
import java.time.YearMonth

// -----------------------------------------------------------------------------
// TagAuswahl.kt – den Tag wählen: als Liste der nächsten Tage oder in einem
// großen Monatskalender.
// -----------------------------------------------------------------------------

/**
 * Der Tag: die nächsten Tage als große, gestapelte Knöpfe, dazu der Zugang
 * zum ganzen Monatskalender.
 */
@Composable
fun TagListe(
    heute: LocalDate,
    tage: Int,
    onWahl: (LocalDate) -> Unit,
    onKalender: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // If tage is zero or negative, the loop draws nothing and only the calendar button
        // appears; i = 0 is heute itself.
        for (i in 0 until tage) {
            val d = heute.plusDays(i.toLong())
            // A non-null name selects the prominent blue GrossKnopf, while null falls through to
            // the plainer HellKnopf with weekday and day-month.
            val naheName = Zeit.naheBezeichnung(d, heute)
            if (naheName != null) {
                // Tage mit naher Bezeichnung: groß und blau.
                GrossKnopf(
                    text = naheName,
                    unterzeile = Zeit.datumLang(d),
                    farbe = Farben.blau,
                    hoehe = 80.dp,
                    schrift = 28.sp,
                    onClick = { onWahl(d) },
                )
            } else {
                // Die weiteren Tage mit Wochentag und Datum.
                HellKnopf(
                    text = Zeit.wochentag(d),
                    unterzeile = Zeit.tagMonat(d),
                    hoehe = 76.dp,
                    schrift = 26.sp,
                    onClick = { onWahl(d) },
                )
            }
        }
        // Zugang zum ganzen Monat über einen grünen Knopf.
        HellKnopf(
            text = "Anderer Tag",
            bild = Icons.Filled.DateRange,
            farbe = Farben.gruen,
            hoehe = 76.dp,
            schrift = 26.sp,
            onClick = onKalender,
            unterzeile = "Kalender zeigen",
        )
    }
}

/**
 * Der Kalender: ein ganzer Monat auf einen Blick, mit großen Zahlen zum Antippen.
 */
@Composable
fun MonatsKalender(
    heute: LocalDate,
    fruehestes: LocalDate?,
    mitTermin: (LocalDate) -> Boolean,
    onWahl: (LocalDate) -> Unit,
) {
    // remember has no key, so the shown month survives recomposition but is not reset to the new
    // month if heute later changes.
    var monat by remember { mutableStateOf(YearMonth.from(heute)) }
    // Zurück nur bis zu dem Monat, in dem das früheste wählbare Datum liegt.
    val zurueckMoeglich = fruehestes == null || monat.isAfter(YearMonth.from(fruehestes))

    // zurueckMoeglich is false as soon as the shown month is the month of fruehestes or earlier,
    // so the back button greys out there.
    Column {
        Text(
            Zeit.monatJahr(monat.atDay(1)),
            modifier = Modifier.fillMaxWidth(),
            color = Farben.text,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // Die Monats-Sprünge sind zwei große Knöpfe.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            HellKnopf(
                text = "Monat davor",
                bild = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                onClick = { monat = monat.minusMonths(1) },
                aktiv = zurueckMoeglich,
                modifier = Modifier.weight(1f),
                hoehe = 60.dp,
                schrift = 19.sp,
            )
            // Forward navigation has no limit and no aktiv flag.
            HellKnopf(
                text = "Monat danach",
                bild = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                onClick = { monat = monat.plusMonths(1) },
                modifier = Modifier.weight(1f),
                hoehe = 60.dp,
                schrift = 19.sp,
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth()) {
            // The header starts on Monday, which must match the offset in startLuecke below.
            for (name in listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")) {
                Text(
                    name, modifier = Modifier.weight(1f),
                    color = Farben.grau, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so this gives 0 to 6 empty cells
        // before day 1. For a month that starts on a Wednesday, that is 2.
        val startLuecke = monat.atDay(1).dayOfWeek.value - 1
        // Ceiling division of the used cells by 7. For example, 6 leading gaps plus 31 days gives
        // (6 + 31 + 6) / 7 = 6 rows, and 0 gaps plus 28 days gives 34 / 7 = 4 rows.
        val zeilen = (startLuecke + monat.lengthOfMonth() + 6) / 7
        for (z in 0 until zeilen) {
            Row(Modifier.fillMaxWidth()) {
                for (spalte in 0 until 7) {
                    // Maps a grid cell to a day number. With startLuecke 2, cell z = 0, spalte = 2
                    // gives 0 + 2 - 2 + 1 = 1, the first of the month.
                    val zahl = z * 7 + spalte - startLuecke + 1
                    if (zahl < 1 || zahl > monat.lengthOfMonth()) {
                        // The empty cell still takes weight 1 and a square shape, so that real
                        // days stay in the correct weekday column.
                        Box(Modifier.weight(1f).aspectRatio(1f))
                    } else {
                        val datum = monat.atDay(zahl)
                        // Tage vor dem frühesten Datum sind zu sehen, aber nicht
                        // antippbar und wirken gedämpft.
                        val waehlbar = fruehestes == null || !datum.isBefore(fruehestes)
                        val istHeute = datum == heute
                        // clickable(enabled = waehlbar) makes dimmed days ignore taps, while they
                        // still keep their semantics description.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .padding(3.dp)
                                .clip(CircleShape)
                                .background(
                                    when {
                                        // istHeute is checked first, so today gets the gold look
                                        // even when it is not selectable.
                                        istHeute -> Farben.goldHell
                                        waehlbar -> Farben.flaeche
                                        else -> Color.Transparent
                                    }
                                )
                                .border(
                                    if (istHeute) 3.dp else 1.dp,
                                    when {
                                        // A thicker 3 dp gold border marks today, and the other
                                        // selectable days get a 1 dp border; unselectable days get
                                        // a transparent border, so the circle outline vanishes.
                                        istHeute -> Farben.gold
                                        waehlbar -> Farben.rand
                                        else -> Color.Transparent
                                    },
                                    CircleShape,
                                )
                                // Beschreibung und Auswahlzustand für Screenreader.
                                .semantics(mergeDescendants = false) {
                                    // The spoken text joins the day's name relative to heute with
                                    // a note when mitTermin reports an appointment.
                                    contentDescription =
                                        Zeit.tagBezeichnung(datum, heute) +
                                        if (mitTermin(datum)) ". Termin vorhanden." else ""
                                    // selected marks today, not a date the user picked, because
                                    // this composable holds no picked date.
                                    selected = istHeute
                                }
                                .clickable(enabled = waehlbar) { onWahl(datum) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // Unselectable days draw their number in the border color, which
                                // gives the dimmed look described above.
                                Text(
                                    zahl.toString(),
                                    color = if (waehlbar) Farben.text else Farben.rand,
                                    fontSize = 22.sp, fontWeight = FontWeight.Bold,
                                )
                                // mitTermin is called for each visible day, once for the
                                // description and again here, on every composition.
                                if (mitTermin(datum)) {
                                    Box(
                                        Modifier.size(8.dp).clip(CircleShape)
                                            .background(Farben.gruen),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // The legend names the visuals used above: the gold circle for today and the green dot
        // drawn when mitTermin is true.
        Text(
            "Gelber Kreis: heute. Grüner Punkt: an dem Tag ist ein Termin.",
            color = Farben.grau, fontSize = 17.sp, lineHeight = 22.sp,
        )
    }
}
