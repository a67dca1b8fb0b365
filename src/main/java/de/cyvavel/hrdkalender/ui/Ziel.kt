/*
 * Declares the closed set of navigation targets: objects need no arguments, and data classes carry
 * the date or termin id their screen needs.
 */
package de.cyvavel.hrdkalender.ui

import java.time.LocalDate

/**
 * Mögliche Navigationsziele innerhalb der App.
 */
sealed interface Ziel {
    data object Start : Ziel
    data object TagWahl : Ziel
    data object Angehoerige : Ziel
    /**
     * Both values default to null, so Neu() alone is a valid target.
     */
    data class Neu(val datum: LocalDate? = null, val bearbeiteId: String? = null) : Ziel
    data class Detail(val id: String, val datum: LocalDate) : Ziel
    data class Tag(val datum: LocalDate) : Ziel
}
