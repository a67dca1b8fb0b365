/*
 * Fixed colour constants for the app's Compose UI, written as opaque ARGB hex values; each Hell
 * variant is a much lighter tone of its base colour.
 */
package de.cyvavel.hrdkalender.ui

import androidx.compose.ui.graphics.Color

/** Farbpalette der App. */
object Farben {
    val hintergrund = Color(0xFFFFF8EC)   // warmes Papier
    val flaeche = Color(0xFFFFFFFF)
    val text = Color(0xFF1B2A41)
    val gruen = Color(0xFF0B6E4F)
    val gruenHell = Color(0xFFDDF2E8)
    val blau = Color(0xFF1D4E89)
    val blauHell = Color(0xFFDCE8F7)
    val gold = Color(0xFFF2A541)
    val goldHell = Color(0xFFFFE9C2)
    val rot = Color(0xFFB3261E)
    val grau = Color(0xFF4F5866)
    val rand = Color(0xFFD9CDB8)
    val aus = Color(0xFFE6E1D8)
}
