/*
 * Wraps the given content in a MaterialTheme whose light color scheme takes its main, background,
 * surface, error and outline colors from Farben.
 */
package de.cyvavel.hrdkalender.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Überschreibt das Standard-Material3-Schema mit den HRD-Farben.
 */
@Composable
fun KalenderThema(
    inhalt: @Composable () -> Unit,
) {
    // Slots not named here keep the lightColorScheme defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Farben.gruen,
            onPrimary = Color.White,
            secondary = Farben.blau,
            onSecondary = Color.White,
            background = Farben.hintergrund,
            onBackground = Farben.text,
            surface = Farben.flaeche,
            onSurface = Farben.text,
            error = Farben.rot,
            outline = Farben.rand,
        ),
        content = inhalt
    )
}
