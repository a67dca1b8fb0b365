/*
 * Maps category ids and times of day to picture resources. The fixed list `alle` is both the
 * choice of categories and the fallback lookup for `bild`, which first checks two special ids from
 * AlarmTexte and otherwise searches the list, ending at the "Etwas anderes" picture.
 */
package de.cyvavel.hrdkalender.ui

import androidx.annotation.DrawableRes
import de.cyvavel.hrdkalender.R
import de.cyvavel.hrdkalender.alarm.AlarmTexte
import de.cyvavel.hrdkalender.core.Tageszeit

/** Die festen Terminarten mit ihren Bildern. */
object Kategorien {
    /**
     * HauptModell stores a Termin under this id when the assistant's category is blank.
     */
    const val SONSTIGES = "sonstiges"

    /**
     * `bild` takes the first entry with a matching id, so a duplicate id further down would never
     * be found.
     */
    val alle = listOf(
        Kategorie("arzt", "Arzt", R.drawable.kat_arzt),
        Kategorie("zahnarzt", "Zahnarzt", R.drawable.kat_zahnarzt),
        Kategorie("friseur", "Friseur", R.drawable.kat_friseur),
        Kategorie("therapie", "Therapie", R.drawable.kat_therapie),
        Kategorie("besuch", "Besuch", R.drawable.kat_besuch),
        Kategorie("einkaufen", "Einkaufen", R.drawable.kat_einkaufen),
        Kategorie("feier", "Feier", R.drawable.kat_feier),
        Kategorie(SONSTIGES, "Etwas anderes", R.drawable.kat_sonstiges),
    )

    /**
     * Bild für eine Kategorie. Unbekannte Kennungen erhalten das Bild für
     * "Etwas anderes".
     */
    @DrawableRes
    fun bild(id: String): Int = when (id) {
        // These two ids are not in `alle`; checking them first gives them their own pictures
        // instead of the fallback.
        AlarmTexte.KATEGORIE_MORGEN -> R.drawable.tageszeit_morgen
        AlarmTexte.KATEGORIE_PROBE -> R.drawable.bild_glocke
        else -> alle.firstOrNull { it.id == id }?.bild ?: R.drawable.kat_sonstiges
    }

    /** Bild für eine Tageszeit. */
    @DrawableRes
    fun tageszeitBild(t: Tageszeit): Int = when (t) {
        // The when has no else, so adding a Tageszeit constant stops compiling until it gets a
        // picture here.
        Tageszeit.MORGEN -> R.drawable.tageszeit_morgen
        Tageszeit.MITTAG -> R.drawable.tageszeit_mittag
        Tageszeit.ABEND -> R.drawable.tageszeit_abend
        Tageszeit.NACHT -> R.drawable.tageszeit_nacht
    }
}
