package de.cyvavel.hrdkalender.ui

import android.app.Activity

/** Ein geprüfter Punkt mit einer Aktion zum Beheben. */
data class Pruefpunkt(
    val titel: String,
    val erklaerung: String,
    val ok: Boolean,
    val wichtig: Boolean,
    val beheben: (Activity) -> Unit,
)
