package de.cyvavel.hrdkalender.ui

import androidx.compose.ui.graphics.Color

/** Farbpalette der App. */
object Farben {
    /**
     * Each value is ARGB with alpha 0xFF, so every colour in the palette is fully opaque.
     */
    val Hintergrund = Color(0xFFFFF8EC)   // warmes Papier
    val Flaeche = Color(0xFFFFFFFF)
    val Text = Color(0xFF1B2A41)
    val Gruen = Color(0xFF0B6E4F)
    val GruenHell = Color(0xFFDDF2E8)
    val Blau = Color(0xFF1D4E89)
    val BlauHell = Color(0xFFDCE8F7)
    val Gold = Color(0xFFF2A541)
    val GoldHell = Color(0xFFFFE9C2)
    val Rot = Color(0xFFB3261E)
    val Grau = Color(0xFF4F5866)
    val Rand = Color(0xFFD9CDB8)
    val Aus = Color(0xFFE6E1D8)
}
