package de.cyvavel.hrdkalender.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.cyvavel.hrdkalender.R
import de.cyvavel.hrdkalender.alarm.ErinnerungsRechner
import de.cyvavel.hrdkalender.alarm.Stufe
import de.cyvavel.hrdkalender.core.Zeit
import de.cyvavel.hrdkalender.data.Wiederholung

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Success screen after saving an appointment. It shows title, day, time, repeat rule and either
 * the reminder stages still due or a scheduling warning.
 */
@Composable
private fun FertigSchritt(
    titel: String,
    tag: LocalDate,
    zeit: LocalTime,
    wiederholung: Wiederholung,
    jetzt: LocalDateTime,
    planungsFehler: Boolean,
    onFertig: () -> Unit,
) {
    val start = LocalDateTime.of(tag, zeit)
    // Nur Stufen, die für diesen Termin noch anstehen
    val stufen = remember {
        Stufe.entries.filter { stufe ->
            when {
                // Daily repeats never list TAG_VORHER, whatever the current time.
                stufe == Stufe.TAG_VORHER && wiederholung == Wiederholung.TAEGLICH -> false
                // Only one-off appointments drop stages whose trigger time is not after jetzt.
                // Repeating ones keep every remaining stage.
                wiederholung == Wiederholung.KEINE ->
                    ErinnerungsRechner.ausloesung(start, stufe).isAfter(jetzt)
                else -> true
            }
        }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // weight(1f) gives this column all height left over by the button, so the Fertig button
        // stays pinned at the bottom. Long titles scroll inside this column instead.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.bild_erfolg),
                contentDescription = null,
                modifier = Modifier.size(150.dp),
            )
            Text(
                "Gespeichert!",
                fontSize = 42.sp,
                color = Farben.Gruen,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                titel,
                fontSize = 32.sp,
                color = Farben.Text,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 38.sp,
            )
            // The day label is relative to jetzt's date, and the time goes on a second line.
            Text(
                "${Zeit.tagBezeichnung(tag, jetzt.toLocalDate())}\num ${Zeit.uhrzeit(zeit)}",
                fontSize = 26.sp,
                color = Farben.Text,
                textAlign = TextAlign.Center,
                lineHeight = 33.sp,
            )
            if (wiederholung != Wiederholung.KEINE) {
                Text(wiederholung.text, fontSize = 24.sp, color = Farben.Blau, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(16.dp))
            // When planungsFehler is set, the card's colours and text switch to the warning, and
            // the stage list is not shown.
            Karte(
                container = if (planungsFehler) Farben.GoldHell else Farben.GruenHell,
                content = if (planungsFehler) Farben.Rot else Farben.Gruen,
            ) {
                if (planungsFehler) {
                    Icon(Icons.Filled.Warning, null, tint = Farben.Rot, modifier = Modifier.size(42.dp))
                    Text(
                        "Der Termin wurde gespeichert, aber sein Alarm konnte gerade nicht geplant werden. Bitte Alarme erlauben und den Termin neu anlegen.",
                        fontSize = 23.sp,
                        color = Farben.Text,
                        textAlign = TextAlign.Center,
                        lineHeight = 30.sp,
                    )
                } else {
                    Text(
                        "Erinnerungen an diesem Gerät:",
                        fontSize = 24.sp,
                        color = Farben.Text,
                        fontWeight = FontWeight.Bold,
                    )
                    // If no stage is still due, the heading is followed directly by the follow-up
                    // note.
                    stufen.forEach { stufe -> Text("•  ${stufe.bezeichnung(false)}", fontSize = 22.sp, color = Farben.Text) }
                    Text(
                        "Solange die App erlaubt ist, wird bis zum Termin nachgefasst.",
                        fontSize = 20.sp,
                        color = Farben.Text,
                        textAlign = TextAlign.Center,
                        lineHeight = 27.sp,
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        GrossKnopf("Fertig", onFertig, hoehe = 88.dp, textGroesse = 32.sp, icon = Icons.Filled.Check)
    }
}
