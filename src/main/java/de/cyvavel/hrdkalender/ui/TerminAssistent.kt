/*
 * Runs a step-by-step Compose wizard that creates or edits an appointment. TerminAssistent holds
 * every answer in MutableState objects and shows one step screen for the current Schritt value,
 * while top-level handler functions write the answers and choose the next step. The flag
 * ausPruefung links these handlers: once the review page has been reached, each handler returns
 * there instead of moving on. On every step change a LaunchedEffect passes a spoken text to
 * modell.fuehre. The review page hands the collected values to modell.speichereTermin and then
 * switches to the confirmation screen. The header back arrow and the system back button both go
 * through one shared transition function.
 */
package de.cyvavel.hrdkalender.ui

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.cyvavel.hrdkalender.R
import de.cyvavel.hrdkalender.alarm.ErinnerungsRechner
import de.cyvavel.hrdkalender.alarm.Stufe
import de.cyvavel.hrdkalender.core.Protokoll
import de.cyvavel.hrdkalender.core.Zeit
import de.cyvavel.hrdkalender.data.Termin
import de.cyvavel.hrdkalender.data.Wiederholung
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Locale

/**
 * Assistent für einen neuen oder zu ändernden Termin.
 * Im Termin-ändern-Modus springt der Assistent direkt in die Prüf-Seite.
 */
@Composable
fun TerminAssistent(modell: HauptModell, ziel: Ziel.Neu) {
    // The lookup runs once for the wizard. If bearbeiteId is null or finde returns null, bestehend
    // stays null and the wizard runs as for a new appointment, starting at WAS and showing step
    // numbers in the header.
    val bestehend = remember { ziel.bearbeiteId?.let { modell.speicher.finde(it) } }

    // Each value is held as MutableState for the step handlers below and read by delegation here.
    // When editing an existing appointment, every field is prefilled, so the dialog opens on the
    // review page.
    val schrittZustand = remember { mutableStateOf(if (bestehend != null) Schritt.PRUEFEN else Schritt.WAS) }
    val schritt by schrittZustand
    // The category id stays empty for a new appointment until one is chosen. It selects the image
    // on the review page and is passed to speichereTermin.
    val kategorieZustand = remember { mutableStateOf(bestehend?.kategorie ?: "") }
    val kategorie by kategorieZustand
    val titelZustand = remember { mutableStateOf(bestehend?.titel ?: "") }
    val titel by titelZustand
    // The date comes from the existing appointment, otherwise from the target. While the date is
    // null, the category step continues to the day step instead of the hour step.
    val datumZustand = remember { mutableStateOf(bestehend?.datum ?: ziel.datum) }
    val datum by datumZustand
    // Hour and minute stay null for a new appointment until they are chosen. The review and final
    // pages fall back to 0 for a missing value.
    val stundeZustand = remember { mutableStateOf(bestehend?.zeit?.hour) }
    val stunde by stundeZustand
    val minuteZustand = remember { mutableStateOf(bestehend?.zeit?.minute) }
    val minute by minuteZustand
    // The default KEINE turns on the past-time check on the review page and the current-hour limit
    // in the hour step.
    val wiederholungZustand = remember { mutableStateOf(bestehend?.wiederholung ?: Wiederholung.KEINE) }
    val wiederholung by wiederholungZustand
    val notizZustand = remember { mutableStateOf(bestehend?.notiz ?: "") }
    val notiz by notizZustand
    // Nach Erreichen der Prüf-Seite führt jede Änderung direkt dorthin zurück.
    val ausPruefung = remember { mutableStateOf(bestehend != null) }
    // speicherFehler shows the error line above the save button after speichereTermin returned
    // null. It is reset at the start of the next save attempt.
    var speicherFehler by remember { mutableStateOf(false) }
    var speichert by remember { mutableStateOf(false) }
    // jetzt is the reference time for the past-time check, the earliest selectable hour and the
    // reminder filter on the final page; heute is its date.
    val jetzt = rememberJetzt()
    val heute = jetzt.toLocalDate()

    // System back runs the same transition table as the header's back arrow. On the final page it
    // leads to the start screen.
    BackHandler { onZurueckTaste(modell, ziel, bestehend, schrittZustand, ausPruefung) }

    // The question serves as the header title, and it is the spoken text for every step except
    // PRUEFEN and FERTIG.
    val frage = when (schritt) {
        Schritt.WAS -> "Was für ein Termin ist es?"
        Schritt.TEXT -> "Wie heißt der Termin?"
        Schritt.TAG -> "An welchem Tag?"
        Schritt.KALENDER -> "Bitte den Tag antippen."
        Schritt.STUNDE -> "Um wie viel Uhr?"
        Schritt.MINUTE -> "Und wie viele Minuten?"
        Schritt.PRUEFEN -> "Stimmt alles?"
        Schritt.NOTIZ -> "Was soll dazu gemerkt werden?"
        Schritt.FERTIG -> "Gespeichert!"
    }
    // Bei jedem Schrittwechsel wird die Frage angesagt, auf der Prüf-Seite der ganze Termin.
    LaunchedEffect(schritt) {
        // The effect is keyed only on schritt. It reruns when the step changes, but not when a
        // value changes while the step stays the same, so edits made on the review page, such as
        // the repetition, are not announced again.
        Protokoll.i("TerminAssistent", "Schritt=$schritt")
        val aussage = when (schritt) {
            Schritt.PRUEFEN -> {
                val d = datum
                // If date, hour or minute is still missing, only the question is spoken. Otherwise
                // the text is built from the title, the day name from Sprechtexte.tagName and the
                // spoken time from Zeit.uhrzeitGesprochen, followed by the prompt to press the
                // save button.
                if (d == null || stunde == null || minute == null) frage
                else {
                    val tag = Sprechtexte.tagName(d, heute)
                    "${titel}. ${tag}, um ${Zeit.uhrzeitGesprochen(LocalTime.of(stunde!!, minute!!))}. " +
                        "Stimmt alles? Dann unten auf Ja, speichern drücken."
                }
            }
            // alarmPlanungFehler is read when the effect runs after the switch to FERTIG. The save
            // handler makes that switch only after speichereTermin has returned, so the spoken
            // text matches that save.
            Schritt.FERTIG -> if (modell.alarmPlanungFehler) {
                "Gespeichert. Die Erinnerung konnte nicht geplant werden. Bitte Angehörige um Hilfe bitten."
            } else {
                "Gespeichert. Ich erinnere rechtzeitig daran."
            }
            else -> frage
        }
        modell.fuehre(aussage)
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // The final page has no header, so it has no back or cancel arrow; only its Fertig button
        // and system back leave it.
        if (schritt != Schritt.FERTIG) {
            // In edit mode the subtitle leaves out the step count.
            KopfLeiste(
                titel = frage,
                onZurueck = { onZurueck(modell, ziel, bestehend, schrittZustand, ausPruefung) },
                onAbbrechen = { onAbbrechen(modell) },
                unterzeile = if (bestehend != null) "Termin ändern" else "Neuer Termin: Schritt ${schritt.nummer} von 4",
            )
        }

        when (schritt) {
            Schritt.WAS -> {
                // The category state and the title state are both passed. onKategorieGewaehlt
                // writes the category id into the first and, for a predefined category, its name
                // into the title.
                WasSchritt(onWahl = { k ->
                    onKategorieGewaehlt(kategorieZustand, titelZustand, schrittZustand, ausPruefung, datumZustand, k)
                })
            }
            Schritt.TEXT -> {
                // This is the free-text title for SONSTIGES. With leerErlaubt false, the Weiter
                // button is disabled and the keyboard Done action is ignored while the input is
                // blank.
                TextSchritt(
                    modell = modell,
                    start = titel,
                    beispiel = "Zum Beispiel: Fußpflege",
                    leerErlaubt = false,
                    onFertig = { onKategorieText(titelZustand, ausPruefung, datumZustand, schrittZustand, it) },
                )
            }
            Schritt.TAG -> {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // A tapped day goes through onDatumGewaehlt, and the last callback switches to
                    // the month calendar.
                    TagListe(
                        heute,
                        7,
                        { d -> onDatumGewaehlt(datumZustand, ausPruefung, schrittZustand, d) },
                        { onKalenderOeffnen(schrittZustand) },
                    )
                }
            }
            Schritt.KALENDER -> {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Today is passed as the earliest date. mitTermin marks days through
                    // hatTermineAm, which scans the stored appointments for each day it is asked
                    // about.
                    MonatsKalender(
                        fruehestes = heute,
                        heute = heute,
                        mitTermin = { d -> hatTermineAm(modell, d) },
                        onWahl = { d -> onKalenderTagGewaehlt(datumZustand, ausPruefung, schrittZustand, d) },
                    )
                }
            }
            Schritt.STUNDE -> {
                // Am heutigen Tag ohne Wiederholung beginnt die Auswahl bei der aktuellen Stunde.
                val ohne = datum != heute || wiederholung != Wiederholung.KEINE
                // Example: for a one-time appointment today at 14:20, hours 6 to 13 and 0 to 5 are
                // disabled and 14 stays selectable. An already passed minute such as 14:15 is only
                // caught by the check on the review page.
                StundenSchritt(
                    fruehesteStunde = if (ohne) 0 else jetzt.hour,
                    onWahl = { s -> onStundeGewaehlt(stundeZustand, schrittZustand, s) },
                )
            }
            Schritt.MINUTE -> {
                // The fallback hour 0 only matters if MINUTE is reached without an hour. In this
                // file only onStundeGewaehlt switches to MINUTE, and it stores the hour first.
                MinutenSchritt(
                    stunde = stunde ?: 0,
                    onWahl = { m -> onMinuteGewaehlt(minuteZustand, ausPruefung, schrittZustand, m) },
                )
            }
            Schritt.PRUEFEN -> {
                // Missing values fall back to midnight and today. The save button passes these
                // same d and z values to speichereTermin.
                val z = LocalTime.of(stunde ?: 0, minute ?: 0)
                val d = datum ?: heute
                // Ein einmaliger Termin, der nicht mehr in der Zukunft liegt, kann nicht gespeichert werden.
                val vergangen = wiederholung == Wiederholung.KEINE && !LocalDateTime.of(d, z).isAfter(jetzt)
                // Equal counts as past: with jetzt exactly at 14:20 today, a chosen 14:20 is not
                // after it, so vergangen is true. Any repetition other than KEINE skips the check.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each Ändern jumps to one step. Because ausPruefung is already true,
                    // finishing that step returns here. Changing the time starts at the hour step,
                    // so hour and minute are both chosen again.
                    PruefZeile("Was", titel, Kategorien.bild(kategorie)) { onWasKlick(schrittZustand) }
                    PruefZeile("Tag", Zeit.tagBezeichnung(d, heute), null) { onTagKlick(schrittZustand) }
                    PruefZeile("Uhrzeit", Zeit.uhrzeit(z), null) { onStundeKlick(schrittZustand) }
                    PruefZeile(
                        name = "Notiz",
                        wert = notiz.ifBlank { "Keine" },
                        bild = null,
                        onAendern = { onNotizKlick(schrittZustand) },
                    )
                    // Changing the choice recomputes the past check above.
                    Karte { wiederholungAuswahl(wiederholungZustand) }
                    // The warning tells the user why the save button is disabled; the button's
                    // aktiv value below also checks vergangen.
                    if (vergangen) {
                        Karte(
                            farbe = Farben.goldHell,
                            rand = Farben.gold,
                        ) {
                            Text(
                                "Diese Uhrzeit ist schon vorbei. Bitte eine spätere Uhrzeit wählen.",
                                fontSize = 20.sp,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                if (speicherFehler) {
                    Text(
                        "Speichern nicht möglich. Bitte erneut versuchen oder Angehörige um Hilfe bitten.",
                        color = Farben.rot,
                        fontSize = 20.sp,
                        lineHeight = 26.sp,
                    )
                }
                // speichereTermin runs synchronously inside the click handler. A non-null result
                // counts as success: the success sound plays and the final page appears. Null
                // shows the error text and keeps the review page so the user can try again. The
                // button is enabled only with a non-blank title, a time that is not in the past
                // and no save running.
                GrossKnopf(
                    text = "Ja, speichern",
                    onClick = {
                        speichert = true
                        speicherFehler = false
                        val ergebnis = modell.speichereTermin(
                            bestehend = bestehend,
                            titel = titel,
                            datum = d,
                            zeit = z,
                            wiederholung = wiederholung,
                            notiz = notiz,
                            kategorie = kategorie,
                        )
                        speichert = false
                        if (ergebnis != null) {
                            modell.spieleKlang(R.raw.klang_erfolg)
                            setSchritt(schrittZustand, Schritt.FERTIG)
                        } else {
                            speicherFehler = true
                        }
                    },
                    hoehe = 88.dp,
                    schrift = 30.sp,
                    bild = Icons.Filled.Check,
                    aktiv = !speichert && !vergangen && titel.isNotBlank(),
                )
            }
            Schritt.NOTIZ -> {
                // The note step allows empty text. Its result always returns to the review page
                // through onNotizGeaendert.
                TextSchritt(
                    modell = modell,
                    start = notiz,
                    beispiel = "Zum Beispiel: Versichertenkarte mitnehmen",
                    leerErlaubt = true,
                    onFertig = { onNotizGeaendert(notizZustand, schrittZustand, it) },
                )
            }
            Schritt.FERTIG -> {
                // These are the same fallbacks as on the review page, so the summary shows the
                // values that were passed to speichereTermin.
                val d = datum ?: heute
                val z = LocalTime.of(stunde ?: 0, minute ?: 0)
                FertigSchritt(
                    titel = titel,
                    tag = d,
                    zeit = z,
                    wiederholung = wiederholung,
                    jetzt = jetzt,
                    planungsFehler = modell.alarmPlanungFehler,
                    onFertig = { modell.zumStart() },
                )
            }
        }
    }
}

/**
 * Thin accessors around the wizard's MutableState objects. Writing through a setter recomposes
 * every composable that read that value.
 */
private fun readSchritt(state: MutableState<Schritt>) = state.value

private fun readKategorieId(state: MutableState<String>) = state.value

private fun readKategorieName(state: MutableState<String>) = state.value

private fun readDatum(state: MutableState<LocalDate?>) = state.value

private fun readStunde(state: MutableState<Int?>) = state.value

private fun readMinute(state: MutableState<Int?>) = state.value

private fun readWiederholung(state: MutableState<Wiederholung>) = state.value

private fun readNotiz(state: MutableState<String>) = state.value

private fun readPruefen(state: MutableState<Boolean>) = state.value

/**
 * setPruefen is called only from onMinuteGewaehlt. For a new appointment the review flag therefore
 * becomes true when the first minute is chosen, and nothing in this file sets it back to false.
 */
private fun setPruefen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun setSchritt(state: MutableState<Schritt>, z: Schritt) {
    state.value = z
}

private fun setKategorieId(state: MutableState<String>, z: String) {
    state.value = z
}

private fun setKategorieName(state: MutableState<String>, z: String) {
    state.value = z
}

private fun setDatum(state: MutableState<LocalDate?>, z: LocalDate) {
    state.value = z
}

private fun setStunde(state: MutableState<Int?>, z: Int) {
    state.value = z
}

private fun setMinute(state: MutableState<Int?>, z: Int) {
    state.value = z
}

private fun setNotiz(state: MutableState<String>, z: String) {
    state.value = z
}

/**
 * Unlike the other setters, this one takes the value before the state.
 */
private fun setWiederholung(z: Wiederholung, state: MutableState<Wiederholung>) {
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
 * Chooses where the wizard goes after the category or title. It returns to review once review has
 * been reached, goes straight to the hour when a date is already known (for example from
 * ziel.datum), and otherwise goes to the day choice.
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

/**
 * Chooses the next step after a day is picked: review if it was reached before, otherwise the
 * hour.
 */
private fun nachTag(pruefen: MutableState<Boolean>, schritt: MutableState<Schritt>) {
    setSchritt(schritt, if (readPruefen(pruefen)) Schritt.PRUEFEN else Schritt.STUNDE)
}

/**
 * This one transition table serves both back buttons and follows the forward paths in reverse.
 * STUNDE goes back to WAS when the target carried a date, because the day step was skipped then,
 * and to TAG otherwise. PRUEFEN leaves the wizard through modell.zurueck when editing, since edit
 * mode starts there; for a new appointment it goes to STUNDE. Once ausPruefung is true, WAS, TAG
 * and STUNDE lead back to review instead of further back.
 */
private fun rueckwaerts(
    modell: HauptModell,
    neu: Ziel.Neu,
    termin: Termin?,
    schritt: MutableState<Schritt>,
    pruefen: MutableState<Boolean>
) {
    when (readSchritt(schritt)) {
        // Back from the first step of a new appointment leaves through modell.zurueck, while the
        // cancel button uses modell.zumStart.
        Schritt.WAS -> if (readPruefen(pruefen)) setSchritt(schritt, Schritt.PRUEFEN) else modell.zurueck()
        Schritt.TAG -> setSchritt(schritt, if (readPruefen(pruefen)) Schritt.PRUEFEN else Schritt.WAS)
        Schritt.KALENDER -> setSchritt(schritt, Schritt.TAG)
        Schritt.TEXT -> setSchritt(schritt, Schritt.WAS)
        Schritt.STUNDE -> setSchritt(
            schritt,
            when {
                readPruefen(pruefen) -> Schritt.PRUEFEN
                neu.datum != null -> Schritt.WAS
                else -> Schritt.TAG
            }
        )

        Schritt.MINUTE -> setSchritt(schritt, Schritt.STUNDE)
        Schritt.PRUEFEN -> if (termin != null) modell.zurueck() else setSchritt(schritt, Schritt.STUNDE)
        Schritt.NOTIZ -> setSchritt(schritt, Schritt.PRUEFEN)
        Schritt.FERTIG -> modell.zumStart()
    }
}

/**
 * The header back arrow and onZurueckTaste share rueckwaerts, so both kinds of back behave the
 * same.
 */
fun onZurueck(
    modell: HauptModell,
    neu: Ziel.Neu,
    termin: Termin?,
    schritt: MutableState<Schritt>,
    pruefen: MutableState<Boolean>
) {
    rueckwaerts(modell, neu, termin, schritt, pruefen)
}

fun onZurueckTaste(
    modell: HauptModell,
    neu: Ziel.Neu,
    termin: Termin?,
    schritt: MutableState<Schritt>,
    pruefen: MutableState<Boolean>
) {
    rueckwaerts(modell, neu, termin, schritt, pruefen)
}

/**
 * Cancel goes to the start screen without calling speichereTermin.
 */
fun onAbbrechen(modell: HauptModell) {
    modell.zumStart()
}

/**
 * kategorieName receives the title state, so picking a predefined category sets the title to that
 * category's name. SONSTIGES always goes to TEXT, even from review; onKategorieText then resumes
 * the normal path. Example: after choosing a predefined category and then SONSTIGES, the text
 * field starts empty. A custom title typed earlier is kept when SONSTIGES is chosen again.
 */
fun onKategorieGewaehlt(
    kategorieId: MutableState<String>,
    kategorieName: MutableState<String>,
    schritt: MutableState<Schritt>,
    pruefen: MutableState<Boolean>,
    datum: MutableState<LocalDate?>,
    k: Kategorie
) {
    setKategorieId(kategorieId, k.id)
    if (k.id == Kategorien.SONSTIGES) {
        // A name taken over from a predefined category is cleared before free text entry
        if (Kategorien.alle.any { it.name == readKategorieName(kategorieName) }) setKategorieName(kategorieName, "")
        setSchritt(schritt, Schritt.TEXT)
    } else {
        setKategorieName(kategorieName, k.name)
        nachWas(pruefen, datum, schritt)
    }
}

/**
 * Stores the trimmed text from TextSchritt as the title and continues the same way a predefined
 * category does.
 */
fun onKategorieText(
    kategorieName: MutableState<String>,
    pruefen: MutableState<Boolean>,
    datum: MutableState<LocalDate?>,
    schritt: MutableState<Schritt>,
    text: String
) {
    setKategorieName(kategorieName, text)
    nachWas(pruefen, datum, schritt)
}

/**
 * The day list and the month calendar both store the date and continue through nachTag.
 */
fun onDatumGewaehlt(
    datum: MutableState<LocalDate?>,
    pruefen: MutableState<Boolean>,
    schritt: MutableState<Schritt>,
    tag: LocalDate
) {
    setDatum(datum, tag)
    nachTag(pruefen, schritt)
}

fun onKalenderOeffnen(schritt: MutableState<Schritt>) {
    setSchritt(schritt, Schritt.KALENDER)
}

/**
 * Reads the current stored appointment list on each call. It returns true when at least one entry
 * reports findetStattAm for the day; an empty list gives false.
 */
fun hatTermineAm(modell: HauptModell, tag: LocalDate): Boolean {
    val liste = modell.speicher.termine.value
    return liste.any { it.findetStattAm(tag) }
}

fun onKalenderTagGewaehlt(
    datum: MutableState<LocalDate?>,
    pruefen: MutableState<Boolean>,
    schritt: MutableState<Schritt>,
    tag: LocalDate
) {
    setDatum(datum, tag)
    nachTag(pruefen, schritt)
}

/**
 * The hour is stored immediately, and the step always moves on to the minute, even when the user
 * came from review.
 */
fun onStundeGewaehlt(stunde: MutableState<Int?>, schritt: MutableState<Schritt>, i: Int) {
    setStunde(stunde, i)
    setSchritt(schritt, Schritt.MINUTE)
}

/**
 * Picking a minute completes the time and sets the review flag, so every later handler that checks
 * the flag returns to PRUEFEN.
 */
fun onMinuteGewaehlt(
    minute: MutableState<Int?>,
    pruefen: MutableState<Boolean>,
    schritt: MutableState<Schritt>,
    i: Int
) {
    setMinute(minute, i)
    setPruefen(pruefen, true)
    setSchritt(schritt, Schritt.PRUEFEN)
}

/**
 * Reached only from the review page, so it always goes back there; the text may be empty.
 */
fun onNotizGeaendert(notiz: MutableState<String>, schritt: MutableState<Schritt>, text: String) {
    setNotiz(notiz, text)
    setSchritt(schritt, Schritt.PRUEFEN)
}

/**
 * These review-page targets only switch the step; ausPruefung brings the user back to review
 * afterwards.
 */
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

/**
 * Shows one button of equal width per Wiederholung entry, and marks the current value both by
 * gewaehlt and by the blue color. Reading the state here recomposes the row when the value
 * changes.
 */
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
            Wiederholung.entries.forEach { wiederholung ->
                HellKnopf(
                    text = wiederholung.text,
                    onClick = { setWiederholung(wiederholung, state) },
                    modifier = Modifier.weight(1f),
                    schrift = 18.sp,
                    gewaehlt = readWiederholung(state) == wiederholung,
                    farbe = if (readWiederholung(state) == wiederholung) Farben.blau else Farben.grau,
                )
            }
        }
    }
}

@Composable
private fun WasSchritt(onWahl: (Kategorie) -> Unit) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Categories are laid out two per row. With an odd count the last row holds one card,
        // which fills the whole width because of weight(1f).
        Kategorien.alle.chunked(2).forEach { zeile ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                zeile.forEach { kategorie ->
                    Karte(
                        modifier = Modifier.weight(1f),
                        onClick = { onWahl(kategorie) },
                    ) {
                        Column(
                            modifier = Modifier.padding(10.dp).fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Image(
                                painter = painterResource(kategorie.bild),
                                contentDescription = null,
                                modifier = Modifier.size(86.dp),
                            )
                            Text(
                                text = kategorie.name,
                                color = Farben.text,
                                fontSize = 23.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                lineHeight = 27.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TextSchritt(
    modell: HauptModell,
    start: String,
    beispiel: String,
    leerErlaubt: Boolean,
    onFertig: (text: String) -> Unit,
) {
    // remember has no key, so start is read only when this step enters the composition. TEXT and
    // NOTIZ sit in different branches, and each starts again from the current saved value after it
    // has been left.
    var eingabe by remember { mutableStateOf(start) }
    val context = LocalContext.current
    // Requests free-form recognition in German with a spoken prompt. The intent is built once and
    // reused for every launch.
    val speechIntent = remember {
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE")
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Bitte jetzt sprechen")
    }
    // Checked once: the speech button appears only when some activity can handle the recognition
    // intent.
    val speechAvailable = remember { speechIntent.resolveActivity(context.packageManager) != null }
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Only a successful result with at least one text replaces the input, and the
                // first entry of EXTRA_RESULTS is used. A cancelled recognition or an empty list
                // leaves the input unchanged.
                result.data
                    ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                    ?.firstOrNull()
                    ?.let { recognized ->
                        // Capitalize the first letter of the recognized text.
                        eingabe = recognized.replaceFirstChar { c -> c.uppercase(Locale.ROOT) }
                    }
            }
        }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The keyboard Done action follows the same rule as the Weiter button: it passes the
        // trimmed text only when empty input is allowed or the text is not blank.
        OutlinedTextField(
            value = eingabe,
            onValueChange = { neu -> eingabe = neu.take(80) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = false,
            minLines = 2,
            maxLines = 3,
            textStyle = TextStyle(color = Farben.text, fontSize = 28.sp, fontWeight = FontWeight.Bold),
            placeholder = { Text(beispiel, color = Farben.grau, fontSize = 22.sp) },
            keyboardOptions =
                KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Done,
                ),
            keyboardActions =
                KeyboardActions(
                    onDone = {
                        if (leerErlaubt || eingabe.isNotBlank()) onFertig(eingabe.trim())
                    },
                ),
        )
        if (speechAvailable) {
            HellKnopf(
                text = "Sprechen statt tippen",
                onClick = {
                    modell.still()
                    try {
                        // If launching fails here, the failure is only logged and the current
                        // input stays as it is.
                        launcher.launch(speechIntent)
                    } catch (e: Exception) {
                        Protokoll.w("TerminAssistent", "Spracheingabe nicht startbar", e)
                    }
                },
                hoehe = 76.dp,
                bild = ImageVector.vectorResource(R.drawable.ic_mikrofon),
            )
        }
        // In the note step, blank input changes the label to "Weiter ohne Notiz", and onFertig
        // then receives an empty string after trimming.
        GrossKnopf(
            text = if (leerErlaubt && eingabe.isBlank()) "Weiter ohne Notiz" else "Weiter",
            onClick = { onFertig(eingabe.trim()) },
            hoehe = 84.dp,
            schrift = 28.sp,
            aktiv = leerErlaubt || eingabe.isNotBlank(),
        )
    }
}

/**
 * Stundenwahl: 6 bis 21 Uhr werden direkt gezeigt,
 * spaete und fruehe Stunden erst nach Tippen auf den Knopf darunter.
 */
@Composable
internal fun StundenSchritt(fruehesteStunde: Int, onWahl: (Int) -> Unit) {
    // Controls whether hours 22 to 5 are shown. It starts hidden each time the hour step enters
    // the composition.
    var mehrStunden by remember { mutableStateOf(false) }
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The 16 daytime hours form four full rows of four.
        StundenRaster((6..21).toList(), fruehesteStunde, onWahl)

        HellKnopf(
            if (mehrStunden) "Späte und frühe Stunden ausblenden"
            else "Spät abends oder früh morgens",
            { mehrStunden = !mehrStunden },
            farbe = Farben.grau,
            hoehe = 60.dp,
            schrift = 19.sp
        )

        // Late and early hours appear in the order 22 through 5 as two rows of four. Example: with
        // fruehesteStunde 14, 22 and 23 are enabled and 0 to 5 are disabled.
        if (mehrStunden) StundenRaster(listOf(22, 23, 0, 1, 2, 3, 4, 5), fruehesteStunde, onWahl)
    }
}

@Composable
private fun StundenRaster(stunden: List<Int>, fruehesteStunde: Int, onWahl: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Both lists passed here have a multiple of four entries, so every row is full and all
        // buttons have the same width.
        stunden.chunked(4).forEach { reihe ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                reihe.forEach { stunde ->
                    HellKnopf(
                        stunde.toString(),
                        { onWahl(stunde) },
                        modifier = Modifier.weight(1f),
                        hoehe = 74.dp,
                        schrift = 28.sp,
                        aktiv = stunde >= fruehesteStunde,
                        unterzeile = "Uhr"
                    )
                }
            }
        }
    }
}

/**
 * Geführte Zeit-Wahl: Minute in einem Schritt.
 *
 * Vier große Tasten (`00 · 15 · 30 · 45`) in zwei Reihen; über „Andere Minute"
 * lassen sich die übrigen Fünf-Minuten-Schritte aufklappen.
 */
@Composable
internal fun MinutenSchritt(stunde: Int, onWahl: (Int) -> Unit) {
    // Ob die übrigen Minuten aufgeklappt sind.
    var mehrMinuten by remember { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.verticalScroll(rememberScrollState()),
    ) {
        // The quarter hours appear as two rows of two, each labelled with the full time that
        // Zeit.uhr formats from the chosen hour and that minute.
        listOf(0, 15, 30, 45).chunked(2).forEach { reihe ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                reihe.forEach { minute ->
                    GrossKnopf(
                        text = Zeit.uhr(LocalTime.of(stunde, minute)), onClick = { onWahl(minute) },
                        modifier = Modifier.weight(1f), farbe = Farben.blau,
                        hoehe = 100.dp, schrift = 34.sp,
                        unterzeile = "Uhr",
                    )
                }
            }
        }
        HellKnopf(
            text = if (mehrMinuten) "Weniger zeigen" else "Andere Minute",
            onClick = { mehrMinuten = !mehrMinuten },
            farbe = Farben.grau, hoehe = 60.dp, schrift = 20.sp,
        )
        // The other eight five-minute values appear as two rows of four, so together with the
        // quarters every multiple of five from 0 to 55 is offered. No minute is disabled here; a
        // past time today is caught only on the review page.
        if (mehrMinuten) {
            listOf(
                listOf(5, 10, 20, 25),
                listOf(35, 40, 50, 55),
            ).forEach { reihe ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    reihe.forEach { minute ->
                        HellKnopf(
                            text = Zeit.uhr(LocalTime.of(stunde, minute)),
                            onClick = { onWahl(minute) },
                            modifier = Modifier.weight(1f),
                            hoehe = 70.dp, schrift = 21.sp,
                        )
                    }
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
//  Hilfsbausteine
// ---------------------------------------------------------------------------

/** Große Wahl-Zeile: links beliebiges Bild (optional), Name + aktueller Wert, rechts „Ändern". */
@Composable
private fun PruefZeile(name: String, wert: String, bild: Int?, onAendern: () -> Unit) {
    // The value column takes the remaining width, so long values wrap while the fixed-width Ändern
    // button stays in place.
    Karte {
        Row(
            Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Bild nur, wenn eines übergeben wurde
            if (bild != null) {
                Image(
                    painter = painterResource(bild),
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                )
                Spacer(Modifier.width(10.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(name, fontSize = 20.sp, color = Farben.grau)
                // Zeilenhöhe explizit gesetzt
                Text(
                    wert,
                    fontSize = 26.sp,
                    lineHeight = 31.sp,
                    fontWeight = FontWeight.Bold,
                    color = Farben.text,
                )
            }
            Spacer(Modifier.width(8.dp))
            HellKnopf("Ändern", onAendern, modifier = Modifier.width(118.dp), schrift = 20.sp, hoehe = 58.dp)
        }
    }
}

@Composable
private fun FertigSchritt(
    titel: String,
    tag: LocalDate,
    zeit: LocalTime,
    wiederholung: Wiederholung,
    jetzt: LocalDateTime,
    planungsFehler: Boolean,
    onFertig: () -> Unit,
) {
    // The appointment start from which each reminder level's trigger time is computed.
    val start = LocalDateTime.of(tag, zeit)
    // Nur Stufen, die für diesen Termin noch anstehen
    val stufen = remember {
        // remember has no key, so the list is computed once when the final page appears. Daily
        // appointments drop TAG_VORHER. One-time appointments keep a level only if
        // ErinnerungsRechner.ausloesung gives a time after jetzt, and other repetitions keep every
        // level. Example: when every trigger of a one-time appointment lies at or before jetzt,
        // the list is empty and the card says the appointment is very soon.
        Stufe.entries.filter { stufe ->
            when {
                stufe == Stufe.TAG_VORHER && wiederholung == Wiederholung.TAEGLICH -> false
                wiederholung == Wiederholung.KEINE ->
                    ErinnerungsRechner.ausloesung(start, stufe).isAfter(jetzt)
                else -> true
            }
        }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.bild_erfolg),
                contentDescription = null,
                modifier = Modifier.size(150.dp),
            )
            Text(
                "Gespeichert!",
                fontSize = 42.sp,
                color = Farben.gruen,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                titel,
                fontSize = 32.sp,
                color = Farben.text,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 38.sp,
            )
            Text(
                "${Zeit.tagBezeichnung(tag, jetzt.toLocalDate())}\num ${Zeit.uhrzeit(zeit)}",
                fontSize = 26.sp,
                color = Farben.text,
                textAlign = TextAlign.Center,
                lineHeight = 33.sp,
            )
            if (wiederholung != Wiederholung.KEINE) {
                Text(wiederholung.text, fontSize = 24.sp, color = Farben.blau, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(16.dp))
            // A scheduling error turns the card gold with a red border, and its content shows the
            // error text instead of the reminder list.
            Karte(
                farbe = if (planungsFehler) Farben.goldHell else Farben.gruenHell,
                rand = if (planungsFehler) Farben.rot else Farben.gruen,
            ) {
                FertigSchrittInhalt(planungsFehler, stufen)
            }
        }
        Spacer(Modifier.height(8.dp))
        GrossKnopf("Fertig", onFertig, hoehe = 88.dp, schrift = 32.sp, bild = Icons.Filled.Check)
    }
}

// Content of the final step: either the scheduling error or the list of reminder levels.
@Composable
private fun FertigSchrittInhalt(fehlgeschlagen: Boolean, stufen: List<Stufe>) {
    // The error case is checked first, so a failed scheduling never shows the "very soon" text
    // even when the list is empty.
    val erinnerungenText = when {
        fehlgeschlagen -> "Erinnerung konnte nicht geplant werden. Bitte Angehörige um Hilfe bitten."
        stufen.isEmpty() -> "Der Termin ist schon sehr bald."
        else -> "Ich erinnere mit Ton und Ansage:"
    }
    Column(modifier = Modifier.padding(14.dp)) {
        Text(text = erinnerungenText, fontSize = 23.sp, fontWeight = FontWeight.Bold, color = Farben.text,
            lineHeight = 29.sp)
        if (!fehlgeschlagen) {
            // The when below is an expression over Stufe with no else branch, so a new Stufe entry
            // needs a text here before the code compiles.
            stufen.forEach { stufe ->
                val beschreibung = when (stufe) {
                    Stufe.TAG_VORHER -> "1 Tag vorher"
                    Stufe.STUNDE_VORHER -> "1 Stunde vorher"
                    Stufe.FUENF_MINUTEN -> "5 Minuten vorher"
                }
                Text(text = beschreibung, fontSize = 25.sp, color = Farben.text,
                    modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}
