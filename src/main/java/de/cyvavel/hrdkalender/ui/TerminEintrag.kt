package de.cyvavel.hrdkalender.ui

import androidx.compose.runtime.Composable
import de.cyvavel.hrdkalender.data.Termin
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Einzelner Eintrag in der Heute-Liste. Der naechste anstehende Termin wird
 * hervorgehoben; ein Klick oeffnet die Detailansicht fuer heute.
 */
@Composable
internal fun TerminEintrag(
    items: List<Termin>,
    index: Int,
    heute: LocalDate,
    jetzt: LocalDateTime,
    naechster: Termin?,
    modell: HauptModell,
) {
    // index must lie within items, otherwise this throws.
    val termin = items[index]
    // Highlighting compares ids rather than instances, so a separate copy of naechster still gets
    // highlighted.
    TerminKarte(
        termin,
        heute,
        jetzt,
        termin.id == naechster?.id,
        { modell.gehe(Ziel.Detail(termin.id, heute)) },
    )
}
