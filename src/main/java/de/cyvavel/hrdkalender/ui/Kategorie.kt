package de.cyvavel.hrdkalender.ui

import androidx.annotation.DrawableRes

/** Eine Terminart mit Namen und Bild. */
data class Kategorie(val id: String, val name: String, @DrawableRes val bild: Int)
