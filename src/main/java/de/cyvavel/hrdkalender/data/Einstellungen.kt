/*
 * Process-wide singleton that keeps the settings in SharedPreferences in device-protected storage
 * and mirrors them in StateFlows. The main settings are read once at construction into werte, and
 * after that only aendere replaces them, writing every field and then publishing the new value.
 * The list of missed hints is stored as a JSON array and has its own flow. letzterStand and
 * aktiveAlarme go straight to prefs without a flow. All writes use apply, which queues the disk
 * write while the flows change at once.
 */
package de.cyvavel.hrdkalender.data

import android.content.Context
import android.content.SharedPreferences
import de.cyvavel.hrdkalender.core.Protokoll
import java.time.LocalTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray

/**
 * Einstellungen der Anwendung, gespeichert im gerätegeschützten Speicher.
 */
class Einstellungen private constructor(context: Context) {

    private val prefs = Speicherort.kontext(context)
        .getSharedPreferences("einstellungen", Context.MODE_PRIVATE)

    /**
     * Must come after prefs, because lies() reads prefs while this initialiser runs.
     */
    private val zustand = MutableStateFlow(lies())
    val werte: StateFlow<EinstellungsWerte> = zustand

    /**
     * Gives 0 when nothing has been stored yet.
     */
    var letzterStand: Long
        get() = prefs.getLong(K_STAND, 0L)
        set(v) = prefs.edit().putLong(K_STAND, v).apply()

    // Aktive Alarme als JSON-Text.
    var aktiveAlarme: String
        get() = prefs.getString(K_AKTIV, "[]") ?: "[]"
        set(v) = prefs.edit().putString(K_AKTIV, v).apply()

    /**
     * The morning time is stored as minutes since midnight, which drops seconds: 07:30:45 is
     * stored as 450 and reads back as 07:30.
     */
    fun aendere(neu: EinstellungsWerte) {
        prefs.edit()
            .putString(K_NAME, neu.name)
            .putInt(K_MORGEN, neu.morgenZeit.toSecondOfDay() / 60)
            .putBoolean(K_OHNE, neu.morgenOhneTermine)
            .putBoolean(K_FUEHRUNG, neu.sprachfuehrung)
            .putBoolean(K_LANGSAM, neu.langsamSprechen)
            .apply()
        Protokoll.i(M, "Einstellungen geaendert")
        zustand.value = neu
    }

    // Verpasste Hinweise; es bleiben nur die letzten 10 Einträge erhalten.
    private val verpasstZustand = MutableStateFlow(liesListe(K_VERPASST))
    val verpasst: StateFlow<List<String>> = verpasstZustand

    fun verpasstHinzu(zeilen: List<String>) {
        // New lines are added at the end and the oldest are dropped: 8 stored plus 5 new makes 13,
        // so the first 3 go.
        val neu = (verpasstZustand.value + zeilen).takeLast(10)
        schreibeListe(K_VERPASST, neu)
        verpasstZustand.value = neu
        Protokoll.i(M, "Verpasste Hinweise hinzugefuegt; Anzahl=${zeilen.size}")
    }

    fun verpasstLeeren() {
        schreibeListe(K_VERPASST, emptyList())
        verpasstZustand.value = emptyList()
    }

    /**
     * The morning minute defaults to 480 (08:00). coerceIn keeps it within 0..1439 so
     * ofSecondOfDay cannot throw; a stored 1500 reads as 23:59.
     */
    private fun lies() = EinstellungsWerte(
        name = prefs.getString(K_NAME, "") ?: "",
        morgenZeit = LocalTime.ofSecondOfDay(
            prefs.getInt(K_MORGEN, 8 * 60).coerceIn(0, 23 * 60 + 59) * 60L),
        morgenOhneTermine = prefs.getBoolean(K_OHNE, true),
        sprachfuehrung = prefs.getBoolean(K_FUEHRUNG, true),
        langsamSprechen = prefs.getBoolean(K_LANGSAM, true),
    )

    /**
     * Any parse failure gives an empty list, so a damaged entry cannot make construction fail.
     */
    private fun liesListe(schluessel: String): List<String> = try {
        val j = JSONArray(prefs.getString(schluessel, "[]"))
        MutableList(j.length()) { j.getString(it) }
    } catch (_: Exception) { emptyList() }

    private fun schreibeListe(schluessel: String, liste: List<String>) {
        prefs.edit().putString(schluessel, JSONArray(liste).toString()).apply()
    }

    companion object {
        private const val M = "Einstellungen"
        private const val K_NAME = "name"
        private const val K_MORGEN = "morgen_minute"
        private const val K_OHNE = "morgen_ohne_termine"
        private const val K_FUEHRUNG = "sprachfuehrung"
        private const val K_LANGSAM = "langsam"
        private const val K_VERPASST = "verpasst"
        private const val K_STAND = "letzter_stand"
        private const val K_AKTIV = "aktive_alarme"

        @Volatile private var instanz: Einstellungen? = null
        /**
         * Double-checked locking on the volatile field creates one instance. The given context is
         * not kept; only prefs derived from its application context are.
         */
        fun hole(context: Context): Einstellungen =
            instanz ?: synchronized(this) {
                instanz ?: Einstellungen(context).also { instanz = it }
            }
    }
}
