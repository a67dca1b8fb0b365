package de.cyvavel.hrdkalender.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.cyvavel.hrdkalender.data.Termin
import de.cyvavel.hrdkalender.data.Wiederholung
import java.time.LocalDate

private fun readSchritt(state: MutableState<Schritt>) = state.value

private fun readKategorieId(state: MutableState<String>) = state.value

private fun readKategorieName(state: MutableState<String>) = state.value

private fun readDatum(state: MutableState<LocalDate?>) = state.value

private fun readStunde(state: MutableState<Int?>) = state.value

private fun readMinute(state: MutableState<Int?>) = state.value

private fun readWiederholung(state: MutableState<Wiederholung>) = state.value

private fun readNotiz(state: MutableState<String>) = state.value

private fun readPruefen(state: MutableState<Boolean>) = state.value

private fun setPruefen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlagA(state: MutableState<Boolean>) = state.value

private fun setFlagA(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlagB(state: MutableState<Boolean>) = state.value

private fun setFlagB(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Picks the step after a category choice. Once the review has been reached, it returns there. A
 * date already set skips the day step and goes straight to the hour.
 */
private fun nachWas(
    pruefen: MutableState<Boolean>,
    datum: MutableState<LocalDate?>,
    schritt: MutableState<Schritt>,
) {
    setSchritt(
        schritt, when {
            readPruefen(pruefen) -> Schritt.PRUEFEN
            readDatum(datum) != null -> Schritt.STUNDE
            else -> Schritt.TAG
        }
    )
}

private fun nachTag(pruefen: MutableState<Boolean>, schritt: MutableState<Schritt>) {
    setSchritt(schritt, if (readPruefen(pruefen)) Schritt.PRUEFEN else Schritt.STUNDE)
}

private fun rueckwaerts(
    modell: HauptModell,
    neu: Ziel.Neu,
    termin: Termin?,
    schritt: MutableState<Schritt>,
    pruefen: MutableState<Boolean>
) {
    // Each step's back target mirrors the forward routing. Once pruefen is set, back from WAS, TAG
    // or STUNDE lands on the review instead of the earlier step.
    when (readSchritt(schritt)) {
        // Before the review, back from the first step leaves the assistant through
        // modell.zurueck().
        Schritt.WAS -> if (readPruefen(pruefen)) setSchritt(schritt, Schritt.PRUEFEN) else modell.zurueck()
        Schritt.TAG -> setSchritt(schritt, if (readPruefen(pruefen)) Schritt.PRUEFEN else Schritt.WAS)
        Schritt.KALENDER -> setSchritt(schritt, Schritt.TAG)
        Schritt.TEXT -> setSchritt(schritt, Schritt.WAS)
        Schritt.STUNDE -> setSchritt(
            schritt,
            when {
                readPruefen(pruefen) -> Schritt.PRUEFEN
                // This tests neu.datum, not the datum state. The day step is skipped only when the
                // date was given in advance.
                neu.datum != null -> Schritt.WAS
                else -> Schritt.TAG
            }
        )

        Schritt.MINUTE -> setSchritt(schritt, Schritt.STUNDE)
        // With an existing termin, back from the review leaves the assistant. A new one goes back
        // to the hour.
        Schritt.PRUEFEN -> if (termin != null) modell.zurueck() else setSchritt(schritt, Schritt.STUNDE)
        Schritt.NOTIZ -> setSchritt(schritt, Schritt.PRUEFEN)
        Schritt.FERTIG -> modell.zumStart()
    }
}

fun onZurueck(
    modell: HauptModell,
    neu: Ziel.Neu,
    termin: Termin?,
    schritt: MutableState<Schritt>,
    pruefen: MutableState<Boolean>
) {
    rueckwaerts(modell, neu, termin, schritt, pruefen)
}

/**
 * Shares rueckwaerts with onZurueck, so both back paths give the same step.
 */
fun onZurueckTaste(
    modell: HauptModell,
    neu: Ziel.Neu,
    termin: Termin?,
    schritt: MutableState<Schritt>,
    pruefen: MutableState<Boolean>
) {
    rueckwaerts(modell, neu, termin, schritt, pruefen)
}

fun onAbbrechen(modell: HauptModell) {
    modell.zumStart()
}

fun onKategorieGewaehlt(
    kategorieId: MutableState<String>,
    kategorieName: MutableState<String>,
    schritt: MutableState<Schritt>,
    pruefen: MutableState<Boolean>,
    datum: MutableState<LocalDate?>,
    k: Kategorie
) {
    setKategorieId(kategorieId, k.id)
    // Only the "sonstiges" id leads to free text entry. Every other category takes its fixed name.
    if (k.id == "sonstiges") {
        // A name taken over from a predefined category is cleared before free text entry
        if (Kategorien.alle.any { it.name == readKategorieName(kategorieName) }) setKategorieName(kategorieName, "")
        setSchritt(schritt, Schritt.TEXT)
    } else {
        setKategorieName(kategorieName, k.name)
        nachWas(pruefen, datum, schritt)
    }
}

fun onKategorieText(
    kategorieName: MutableState<String>,
    pruefen: MutableState<Boolean>,
    datum: MutableState<LocalDate?>,
    schritt: MutableState<Schritt>,
    it: String
) {
    // The typed text becomes the name, while kategorieId stays "sonstiges".
    setKategorieName(kategorieName, it)
    nachWas(pruefen, datum, schritt)
}

fun onDatumGewaehlt(
    datum: MutableState<LocalDate?>,
    pruefen: MutableState<Boolean>,
    schritt: MutableState<Schritt>,
    it: LocalDate
) {
    setDatum(datum, it)
    nachTag(pruefen, schritt)
}

fun onKalenderOeffnen(schritt: MutableState<Schritt>) {
    setSchritt(schritt, Schritt.KALENDER)
}

/**
 * Reads the current value of the stored list. An empty list gives false.
 */
fun hatTermineAm(modell: HauptModell, tag: LocalDate): Boolean {
    val liste = modell.speicher.termine.value
    return liste.any { it.findetStattAm(tag) }
}

/**
 * Routes exactly like onDatumGewaehlt, so calendar and quick day picks behave the same.
 */
fun onKalenderTagGewaehlt(
    datum: MutableState<LocalDate?>,
    pruefen: MutableState<Boolean>,
    schritt: MutableState<Schritt>,
    it: LocalDate
) {
    setDatum(datum, it)
    nachTag(pruefen, schritt)
}

fun onStundeGewaehlt(stunde: MutableState<Int?>, schritt: MutableState<Schritt>, i: Int) {
    setStunde(stunde, i)
    setSchritt(schritt, Schritt.MINUTE)
}

fun onMinuteGewaehlt(
    minute: MutableState<Int?>,
    pruefen: MutableState<Boolean>,
    schritt: MutableState<Schritt>,
    i: Int
) {
    setMinute(minute, i)
    // The minute is the last time step. Setting pruefen here makes later edits return to the
    // review instead of walking through the remaining steps.
    setPruefen(pruefen, true)
    setSchritt(schritt, Schritt.PRUEFEN)
}

fun onNotizGeaendert(notiz: MutableState<String>, schritt: MutableState<Schritt>, it: String) {
    // Every change returns to the review.
    setNotiz(notiz, it)
    setSchritt(schritt, Schritt.PRUEFEN)
}

fun onWasKlick(schritt: MutableState<Schritt>) {
    setSchritt(schritt, Schritt.WAS)
}

fun onTagKlick(schritt: MutableState<Schritt>) {
    setSchritt(schritt, Schritt.TAG)
}

fun onStundeKlick(schritt: MutableState<Schritt>) {
    setSchritt(schritt, Schritt.STUNDE)
}

fun onNotizKlick(schritt: MutableState<Schritt>) {
    setSchritt(schritt, Schritt.NOTIZ)
}

@Composable
fun wiederholungAuswahl(state: MutableState<Wiederholung>) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "Wie oft?", color = Farben.grau, fontSize = 20.sp)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // One equally weighted button per enum entry. The one equal to the current value is
            // marked and drawn blue.
            Wiederholung.entries.forEach { wiederholung ->
                HellKnopf(
                    text = wiederholung.text,
                    onClick = { setWiederholung(wiederholung, state) },
                    modifier = Modifier.weight(1f),
                    breite = 70.dp,
                    schriftgroesse = 18.sp,
                    ausgewaehlt = readWiederholung(state) == wiederholung,
                    farbe = if (readWiederholung(state) == wiederholung) Farben.blau else Farben.grau,
                )
            }
        }
    }
}
