package de.cyvavel.hrdkalender.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------------------------------------------------------------------------
//  Hilfsbausteine
// ---------------------------------------------------------------------------

/** Große Wahl-Zeile: links beliebiges Bild (optional), Name + aktueller Wert, rechts „Ändern". */
@Composable
private fun PruefZeile(name: String, wert: String, bild: Int?, onAendern: () -> Unit) {
    Karte {
        Row(
            Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Bild nur, wenn eines übergeben wurde
            if (bild != null) {
                Image(
                    painter = painterResource(bild),
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                )
                // The gap sits inside the check, so rows without an image start flush with the
                // padding.
                Spacer(Modifier.width(10.dp))
            }
            // The column takes all the width left after the image and the button, so a long value
            // wraps here while the button keeps its place at the right edge.
            Column(Modifier.weight(1f)) {
                Text(name, fontSize = 20.sp, color = Farben.grau)
                // Zeilenhöhe explizit gesetzt
                Text(
                    wert,
                    fontSize = 26.sp,
                    lineHeight = 31.sp,
                    fontWeight = FontWeight.Bold,
                    color = Farben.text,
                )
            }
            Spacer(Modifier.width(8.dp))
            // A fixed width keeps the button the same size in every row.
            HellKnopf("Ändern", onAendern, modifier = Modifier.width(118.dp), textSize = 20.sp, hoehe = 58.dp)
        }
    }
}
