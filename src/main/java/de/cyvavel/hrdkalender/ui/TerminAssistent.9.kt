package de.cyvavel.hrdkalender.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.cyvavel.hrdkalender.alarm.Stufe

// Content of the final step: either the scheduling error or the list of reminder levels.
@Composable
private fun FertigSchrittInhalt(fehlgeschlagen: Boolean, stufen: List<Stufe>) {
    // Failure is checked first, so its message wins even when levels exist; an empty list without
    // failure shows the short-notice text and no rows.
    val erinnerungenText = when {
        fehlgeschlagen -> "Erinnerung konnte nicht geplant werden. Bitte Angehörige um Hilfe bitten."
        stufen.isEmpty() -> "Der Termin ist schon sehr bald."
        else -> "Ich erinnere mit Ton und Ansage:"
    }
    Column(modifier = Modifier.padding(14.dp)) {
        Text(text = erinnerungenText, fontSize = 23.sp, fontWeight = FontWeight.Bold, color = Farben.text,
            lineHeight = 29.sp)
        // On failure no levels are listed, whatever stufen holds.
        if (!fehlgeschlagen) {
            stufen.forEach { stufe ->
                val beschreibung = when (stufe) {
                    // There is no else branch, so a new Stufe value needs a description here to
                    // compile.
                    Stufe.TAG_VORHER -> "1 Tag vorher"
                    Stufe.STUNDE_VORHER -> "1 Stunde vorher"
                    Stufe.FUENF_MINUTEN -> "5 Minuten vorher"
                }
                Text(text = beschreibung, fontSize = 25.sp, color = Farben.text,
                    modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}
