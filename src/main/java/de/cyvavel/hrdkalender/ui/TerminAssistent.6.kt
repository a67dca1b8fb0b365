package de.cyvavel.hrdkalender.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.cyvavel.hrdkalender.core.Zeit
import java.time.LocalTime

/**
 * Geführte Zeit-Wahl: Minute in einem Schritt.
 *
 * Vier große Tasten (`00 · 15 · 30 · 45`) in zwei Reihen; über „Andere Minute"
 * lassen sich die übrigen Fünf-Minuten-Schritte aufklappen.
 */
@Composable
private fun MinutenSchritt(stunde: Int, onWahl: (Int) -> Unit) {
    // Ob die übrigen Minuten aufgeklappt sind.
    var weniger by remember { mutableStateOf(false) }
    // The column scrolls so the expanded rows stay reachable when they don't fit the screen
    // height.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.verticalScroll(rememberScrollState()),
    ) {
        // chunked(2) yields two rows of two buttons: 00·15 and 30·45.
        listOf(0, 15, 30, 45).chunked(2).forEach { reihe ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // stunde must be 0..23, otherwise LocalTime.of throws. onWahl gets only the
                // minute, so the hour stays with the caller.
                reihe.forEach { minute ->
                    val u = Zeit.uhr(LocalTime.of(stunde, minute))
                    GrossKnopf(
                        text = u, onClick = { onWahl(minute) },
                        modifier = Modifier.weight(1f), fill = Farben.blau,
                        minHeight = 100.dp, fontSize = 34.sp,
                        contentDescription = "Uhr",
                    )
                }
            }
        }
        // The same button opens and closes the extra rows, and its label follows that state.
        HellKnopf(
            text = if (weniger) "Weniger zeigen" else "Andere Minute",
            onClick = { weniger = !weniger },
            fill = Farben.grau, minHeight = 60.dp, fontSize = 20.sp,
        )
        if (weniger) {
            // These eight minutes plus the four quarters above cover all twelve five-minute steps
            // of an hour, each exactly once.
            listOf(
                listOf(5, 10, 20, 25),
                listOf(35, 40, 50, 55),
            ).forEach { reihe ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    reihe.forEach { minute ->
                        HellKnopf(
                            text = Zeit.uhr(LocalTime.of(stunde, minute)),
                            onClick = { onWahl(minute) },
                            modifier = Modifier.weight(1f),
                            minHeight = 70.dp, fontSize = 21.sp,
                        )
                    }
                }
            }
        }
    }
}
