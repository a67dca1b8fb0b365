package de.cyvavel.hrdkalender.ui

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.cyvavel.hrdkalender.R
import de.cyvavel.hrdkalender.core.Protokoll
import java.util.Locale

/**
 * One input step that is typed or spoken. onFertig always gets the trimmed text, and gets blank
 * text only when leerErlaubt is true.
 */
@Composable
private fun TextSchritt(
    modell: HauptModell,
    start: String,
    beispiel: String,
    leerErlaubt: Boolean,
    onFertig: (text: String) -> Unit,
) {
    // start is read only on first composition; a later change to start does not reset eingabe.
    var eingabe by remember { mutableStateOf(start) }
    val context = LocalContext.current
    val speechIntent = remember {
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE")
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Bitte jetzt sprechen")
    }
    // The speech button is shown only when some app can handle the recognizer intent. This is
    // checked once per composition lifetime.
    val speechAvailable = remember { speechIntent.resolveActivity(context.packageManager) != null }
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The first result replaces the whole input rather than being appended. A
                // cancelled or failed recognition leaves eingabe unchanged.
                result.data
                    ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                    ?.firstOrNull()
                    ?.let { recognized ->
                        // Capitalize the first letter of the recognized text.
                        eingabe = recognized.replaceFirstChar { c -> c.uppercase(Locale.ROOT) }
                    }
            }
        }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The Done key and the Weiter button apply the same blank check; keep them in sync.
        OutlinedTextField(
            value = eingabe,
            onValueChange = { neu -> eingabe = neu.take(80) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = false,
            minLines = 2,
            maxLines = 3,
            textStyle = TextStyle(color = Farben.text, fontSize = 28.sp, fontWeight = FontWeight.Bold),
            placeholder = { Text(beispiel, color = Farben.grau, fontSize = 22.sp) },
            keyboardOptions =
                KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Done,
                ),
            keyboardActions =
                KeyboardActions(
                    onDone = {
                        if (leerErlaubt || eingabe.isNotBlank()) onFertig(eingabe.trim())
                    },
                ),
        )
        if (speechAvailable) {
            HellKnopf(
                text = "Sprechen statt tippen",
                onClick = {
                    modell.still()
                    try {
                        // Launching can still throw if the recognizer is gone by the time of the
                        // click. The failure is only logged, and the field stays editable.
                        launcher.launch(speechIntent)
                    } catch (e: Exception) {
                        Protokoll.w("TerminAssistent", "Spracheingabe nicht startbar", e)
                    }
                },
                hoehe = 76.dp,
                leadingIcon = ImageVector.vectorResource(R.drawable.ic_mikrofon),
            )
        }
        // With leerErlaubt and blank input, the label tells the user the step is skipped without a
        // note.
        GrossKnopf(
            text = if (leerErlaubt && eingabe.isBlank()) "Weiter ohne Notiz" else "Weiter",
            onClick = { onFertig(eingabe.trim()) },
            hoehe = 84.dp,
            schriftGroesse = 28.sp,
            enabled = leerErlaubt || eingabe.isNotBlank(),
        )
    }
}
