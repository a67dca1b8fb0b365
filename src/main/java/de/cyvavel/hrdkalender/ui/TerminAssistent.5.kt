package de.cyvavel.hrdkalender.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stundenwahl: 6 bis 21 Uhr werden direkt gezeigt,
 * spaete und fruehe Stunden erst nach Tippen auf den Knopf darunter.
 */
@Composable
private fun StundenSchritt(fruehesteStunde: Int, onWahl: (Int) -> Unit) {
    var mehrStunden by remember { mutableStateOf(false) }
    // Scrolls because the opened second grid can push the column past screen height.
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        StundenRaster((6..21).toList(), fruehesteStunde, onWahl)

        HellKnopf(
            if (mehrStunden) "Späte und frühe Stunden ausblenden"
            else "Spät abends oder früh morgens",
            { mehrStunden = !mehrStunden },
            farbe = Farben.grau,
            hoehe = 60.dp,
            textgroesse = 19.sp
        )

        if (mehrStunden) StundenRaster(listOf(22, 23, 0, 1, 2, 3, 4, 5), fruehesteStunde, onWahl)
    }
}

@Composable
private fun StundenRaster(stunden: List<Int>, fruehesteStunde: Int, onWahl: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Rows of four: the 16 day hours fill four full rows and the eight extra hours fill two,
        // so every row splits its width evenly.
        stunden.chunked(4).forEach { reihe ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                reihe.forEach { stunde ->
                    HellKnopf(
                        stunde.toString(),
                        { onWahl(stunde) },
                        modifier = Modifier.weight(1f),
                        hoehe = 74.dp,
                        textgroesse = 28.sp,
                        aktiv = stunde >= fruehesteStunde,
                        beschreibung = "Uhr"
                    )
                }
            }
        }
    }
}
