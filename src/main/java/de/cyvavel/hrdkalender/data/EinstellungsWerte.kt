/*
 * Immutable snapshot of the settings; sprechTempo is 0.8 when langsamSprechen is set, otherwise
 * 1.0.
 */
package de.cyvavel.hrdkalender.data

import java.time.LocalTime

data class EinstellungsWerte(
    val name: String,
    val morgenZeit: LocalTime,
    val morgenOhneTermine: Boolean,
    val sprachfuehrung: Boolean,
    val langsamSprechen: Boolean,
) {
    val sprechTempo: Float get() = if (langsamSprechen) 0.8f else 1.0f
}
