package de.cyvavel.hrdkalender.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.cyvavel.hrdkalender.data.Termin
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Erstellt den Inhalt jedes Listenelements.
 * Kapselt die Initialisierung von TerminKarte mit allen Parametern.
 */
private class ItemsContent(
    private val items: List<Termin>,
    private val  datum: LocalDate,
    private val jetzt: LocalDateTime,
    private val naechster: Termin?,
    private val modell: HauptModell,
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called inside a lazy list item.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must be a valid position in items, or this throws. If naechster is null, no card
        // is highlighted.
        val termin = items[index]
        TerminKarte(
            termin = termin,
            tag = datum,
            jetzt = jetzt,
            // Hervorgehoben wird der nächste anstehende Termin
            hervorheben = termin.id == naechster?.id,
            onClick = { modell.gehe(Ziel.Detail(termin.id, datum)) }
        )
    }
}
