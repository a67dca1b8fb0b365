/*
 * Supplies the shared Compose building blocks for the calendar screens: big buttons, a page
 * header, card containers, a ticking clock value, an appointment card, an empty-state notice and a
 * load-error notice. GrossKnopf is the base button. HellKnopf only re-colours it, and KopfLeiste
 * builds its back and cancel buttons from HellKnopf. Karte is the rounded container that
 * TerminKarte and LadeFehlerHinweis put their content into. rememberJetzt yields a LocalDateTime
 * that changes about every five seconds and recomposes its reader. That value fits TerminKarte's
 * jetzt parameter, which decides whether an appointment counts as past.
 */
package de.cyvavel.hrdkalender.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.cyvavel.hrdkalender.core.Zeit
import de.cyvavel.hrdkalender.data.Termin
import de.cyvavel.hrdkalender.data.Wiederholung

import java.time.LocalDate
import java.time.LocalDateTime

import kotlinx.coroutines.delay

/** Ein großer, farbiger Bedienknopf mit optionalem Bild links vom Text und optionaler [unterzeile]. */
@Composable
fun GrossKnopf(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    farbe: Color = Farben.gruen,
    textFarbe: Color = Color.White,
    rand: Color? = null,
    hoehe: Dp = 76.dp,
    schrift: TextUnit = 26.sp,
    bild: ImageVector? = null,
    aktiv: Boolean = true,
    unterzeile: String? = null,
) {
    // Every tap first fires a long-press haptic pulse and only then calls onClick, so the press is
    // felt even before the screen reacts.
    val haptik = LocalHapticFeedback.current
    val klick = { haptik.performHapticFeedback(HapticFeedbackType.LongPress); onClick() }
    val shape = RoundedCornerShape(22.dp)
    // When aktiv is false, the fill becomes Farben.aus, the shadow drops to 0 dp and no border is
    // drawn even if rand is set. Surface's enabled=false then ignores taps.
    val hintergrund = if (aktiv) farbe else Farben.aus
    // heightIn(min = hoehe) lets the button grow taller when the text wraps or an unterzeile is
    // added, instead of clipping to a fixed height.
    Surface(
        onClick = klick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = hoehe),
        enabled = aktiv,
        shape = shape,
        color = hintergrund,
        tonalElevation = 0.dp,
        shadowElevation = if (aktiv) 3.dp else 0.dp,
        border = if (aktiv && rand != null) BorderStroke(3.dp, rand) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            if (bild != null) {
                // The icon size follows the font size, but it uses the numeric sp value as dp.
                // With the default 26.sp this gives 26 × 1.35 = 35.1 dp.
                Icon(
                    bild,
                    null,
                    modifier = Modifier.size((schrift.value * 1.35f).dp),
                    tint = if (aktiv) textFarbe else Farben.grau,
                )
                // The 10 dp gap exists only together with the icon, so a button without bild stays
                // centred on its text alone.
                Spacer(Modifier.width(10.dp))
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The line height is 1.2 times the font size, so the default 26.sp gives 31.2.sp
                // for wrapped lines.
                Text(
                    text,
                    color = if (aktiv) textFarbe else Farben.grau, fontSize = schrift,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = schrift * 1.2f,
                )
                // The optional second line is 72 % of the main size (26.sp gives 18.72.sp), uses
                // the same colour and is not bold.
                if (unterzeile != null) {
                    Text(
                        unterzeile,
                        color = if (aktiv) textFarbe else Farben.grau,
                        fontSize = schrift * 0.72f,
                        textAlign = TextAlign.Center,
                        lineHeight = schrift * 0.95f,
                    )
                }
            }
        }
    }
}

/** Heller Knopf mit farbigem Rand. */
@Composable
fun HellKnopf(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    farbe: Color = Farben.blau,
    hoehe: Dp = 68.dp,
    schrift: TextUnit = 23.sp,
    bild: ImageVector? = null,
    aktiv: Boolean = true,
    gewaehlt: Boolean = false,
    unterzeile: String? = null,
) {
    // Inverts GrossKnopf's colouring. The fill is light (blauHell when gewaehlt, otherwise
    // flaeche), and farbe is used for both the text and the 3 dp border. GrossKnopf still applies
    // its inactive look, which also removes that border.
    GrossKnopf(
        text = text,
        onClick = onClick,
        modifier = modifier,
        farbe = if (gewaehlt) Farben.blauHell else Farben.flaeche,
        textFarbe = farbe,
        rand = farbe,
        hoehe = hoehe,
        schrift = schrift,
        bild = bild,
        aktiv = aktiv,
        unterzeile = unterzeile,
    )
}

/**
 * Kopfzeile einer Seite: links Zurück, rechts Abbrechen, darunter ein klarer Titel.
 */
@Composable
fun KopfLeiste(
    titel: String,
    onZurueck: (() -> Unit)? = null,
    onAbbrechen: (() -> Unit)? = null,
    unterzeile: String? = null,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The button row and its 12 dp gap appear only when at least one callback is given.
        // Without callbacks the header is just the optional unterzeile and the title.
        if (onZurueck != null || onAbbrechen != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                if (onZurueck != null) {
                    HellKnopf(
                        text = "Zurück",
                        onClick = onZurueck,
                        modifier = Modifier.width(170.dp),
                        hoehe = 58.dp,
                        schrift = 22.sp,
                        bild = Icons.AutoMirrored.Filled.ArrowBack,
                    )
                } else {
                    // This placeholder keeps Abbrechen at the right edge. With a single child,
                    // SpaceBetween would otherwise place that button at the start.
                    Spacer(Modifier.width(1.dp))
                }

                if (onAbbrechen != null) {
                    HellKnopf(
                        text = "Abbrechen",
                        onClick = onAbbrechen,
                        modifier = Modifier.width(150.dp),
                        farbe = Farben.grau,
                        hoehe = 58.dp,
                        schrift = 20.sp,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // The unterzeile is drawn above the title in grey, so here it acts as a small heading
        // line.
        if (unterzeile != null) {
            Text(
                unterzeile,
                color = Farben.grau,
                fontSize = 20.sp,
            )
        }
        Text(
            titel,
            color = Farben.text,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 38.sp,
        )
    }
}

/** Ein „Karten"-Block mit abgerundetem Rahmen. Mit [onClick] wird er antippbar. */
@Composable
fun Karte(
    modifier: Modifier = Modifier,
    farbe: Color = Farben.flaeche,
    rand: Color = Farben.rand,
    onClick: (() -> Unit)? = null,
    inhalt: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    // There are two branches because only the clickable Surface overload takes onClick. Only that
    // tappable variant gets a 2 dp shadow, while both keep the same 2 dp border.
    if (onClick != null) {
        Surface(
            onClick = onClick,
            modifier = modifier.fillMaxWidth(),
            shape = shape,
            color = farbe,
            border = BorderStroke(2.dp, rand),
            shadowElevation = 2.dp,
            content = inhalt,
        )
    } else {
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = shape,
            color = farbe,
            border = BorderStroke(2.dp, rand),
            shadowElevation = 0.dp,
            content = inhalt,
        )
    }
}

/**
 * Die aktuelle Uhrzeit, die alle paar Sekunden aufgefrischt wird.
 */
@Composable
fun rememberJetzt(): LocalDateTime {
    // remember keeps the same state object across recompositions. LaunchedEffect(Unit) starts the
    // loop once when this enters the composition and cancels it when it leaves, which is the only
    // way the endless loop ends.
    val jetzt = remember { mutableStateOf(LocalDateTime.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            jetzt.value = LocalDateTime.now()
            // Because of the 5-second step, the returned time can lag real time by up to five
            // seconds. Reading jetzt.value below makes the caller recompose on each update.
            delay(5000)
        }
    }
    return jetzt.value
}

/** Ein Termin in großer, gut lesbarer Darstellung, optional hervorgehoben (= als Nächstes). */
@Composable
fun TerminKarte(
    termin: Termin,
    tag: LocalDate,
    jetzt: LocalDateTime,
    hervorheben: Boolean,
    onClick: () -> Unit,
) {
    // Ein Termin gilt als „vorbei", sobald seine Startzeit vor der aktuellen Zeit liegt.
    val terminZeit = LocalDateTime.of(tag, termin.zeit)
    // A start exactly at jetzt is not before it, so it is not yet past. For example, with a start
    // at 09:00, jetzt 09:00:00 gives false and jetzt 09:00:30 on the same tag gives true.
    val vorbei = terminZeit.isBefore(jetzt)

    // The highlighted card gets the green pair gruenHell/gruen. Every TerminKarte is tappable, so
    // Karte always uses its shadowed variant here.
    Karte(
        farbe = if (hervorheben) Farben.gruenHell else Farben.flaeche,
        rand = if (hervorheben) Farben.gruen else Farben.rand,
        onClick = onClick,
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(Kategorien.bild(termin.kategorie)),
                contentDescription = null,
                modifier = Modifier.size(68.dp),
                // Vergangene Termine zeigen ihr Piktogramm blass.
                alpha = if (vorbei) 0.45f else 1f,
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all width left after the 68 dp picture and the 14
            // dp gap, so long titles wrap instead of pushing out of the card.
            Column(Modifier.weight(1f)) {
                Text(
                    Zeit.uhrzeit(termin.zeit),
                    color = if (vorbei) Farben.grau else Farben.blau,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    termin.titel,
                    color = if (vorbei) Farben.grau else Farben.text,
                    fontSize = 27.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 32.sp,
                )
                // The branch order sets the priority. A past appointment shows "Vorbei" even when
                // hervorheben is true. The repeat text appears only when the appointment is
                // neither past nor highlighted, and with no repetition there is no small line at
                // all.
                val kleineZeile = when {
                    vorbei -> "Vorbei"
                    hervorheben -> "Als Nächstes. " + Zeit.relativ(jetzt, terminZeit)
                    termin.wiederholung != Wiederholung.KEINE -> termin.wiederholung.text
                    else -> null
                }
                if (kleineZeile != null) {
                    // Colour and weight depend only on hervorheben and not on vorbei, so a
                    // highlighted past appointment shows "Vorbei" in bold green.
                    Text(
                        kleineZeile,
                        color = if (hervorheben) Farben.gruen else Farben.grau,
                        fontSize = 20.sp,
                        fontWeight = if (hervorheben) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

/** Leerer Zustand mit Bild und Hinweistext. */
@Composable
fun LeerHinweis(text: String, bild: Int) {
    // bild is a drawable resource id for painterResource, and the picture is drawn at a fixed 120
    // dp above the centred hint text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painter = painterResource(bild), contentDescription = null, modifier = Modifier.size(120.dp))
        Spacer(Modifier.height(8.dp))
        Text(text, color = Farben.text, fontSize = 25.sp, textAlign = TextAlign.Center, lineHeight = 32.sp)
    }
}

/** Die Termindatei konnte nicht gelesen werden; es wird nichts geändert, bis sie lesbar ist. */
@Composable
fun LadeFehlerHinweis() {
    // Warning colours are used: a goldHell fill with a rot border. No onClick is passed, so the
    // card cannot be tapped and shows no shadow.
    Karte(farbe = Farben.goldHell, rand = Farben.rot) {
        Text(
            "Die Termine konnten nicht gelesen werden. Bitte Angehörige um Hilfe bitten.",
            modifier = Modifier.padding(14.dp),
            color = Farben.text,
            fontSize = 23.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 29.sp,
        )
    }
}
