package de.cyvavel.hrdkalender.ui

import androidx.compose.runtime.Composable
import de.cyvavel.hrdkalender.data.Termin
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Eintrag im Morgen-Abschnitt. Nie hervorgehoben; ein Klick oeffnet die
 * Detailansicht fuer morgen.
 */
@Composable
internal fun MorgenEintrag(
    items: List<Termin>,
    index: Int,
    morgen: LocalDate,
    jetzt: LocalDateTime,
    modell: HauptModell,
) {
    val termin = items[index]
    // morgen serves as both the shown date and the Detail target; the highlight flag is always
    // false.
    TerminKarte(
        termin,
        morgen,
        jetzt,
        false,
        { modell.gehe(Ziel.Detail(termin.id, morgen)) },
    )
}
