package de.cyvavel.hrdkalender.data

import android.content.Context
import android.util.AtomicFile
import de.cyvavel.hrdkalender.core.Protokoll
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Terminablage: eine private, atomar geschriebene JSON-Datei.
 *
 *  - fehlende Datei → leere Ablage, Änderungen sind erlaubt.
 *  - nicht lesbare Datei → leere Ansicht und [ladeFehler]; Änderungen werden abgelehnt,
 *    damit die vorhandene Datei nicht überschrieben wird.
 *  - Schreibfehler → gemeldet, die bestehende Datei bleibt erhalten.
 */
class TerminSpeicher private constructor(context: Context) {

    private val datei = AtomicFile(File(Speicherort.kontext(context).filesDir, DATEI))

    private data class LadeErgebnis(val termine: List<Termin>, val fehler: Boolean)
    private val geladen = lade()

    private val zustand = MutableStateFlow(geladen.termine)

    /** Alle abgelegten Termine. */
    val termine: StateFlow<List<Termin>> = zustand

    /** true = die Datei konnte nicht gelesen werden – keine Änderung wird akzeptiert. */
    val ladeFehler: Boolean = geladen.fehler

    /** Legt einen Termin an oder ersetzt einen vorhandenen mit gleicher ID.
     *  Bei Ladefehler immer **false** ohne Änderung. */
    fun speichere(termin: Termin): Boolean = synchronized(this) {
        // Saving over a file that failed to load would replace its contents with entries built
        // from an empty view.
        if (ladeFehler) return false
        // Any entry with the same id is dropped before appending, so ids stay unique and a
        // replaced entry moves to the end.
        val neu = zustand.value.filter { it.id != termin.id } + termin
        if (!schreibe(neu)) return false
        Protokoll.i(M, "Termin gespeichert; Anzahl=${neu.size}")
        return true
    }

    /** Entfernt einen Termin. Bei Ladefehler immer **false** ohne Änderung. */
    fun loesche(id: String): Boolean = synchronized(this) {
        if (ladeFehler) return false
        val neu = zustand.value.filter { it.id != id }
        if (!schreibe(neu)) return false
        Protokoll.i(M, "Termin geloescht; Anzahl=${neu.size}")
        return true
    }

    /**
     * Entfernt Einmal-Termine (Wiederholung = KEINE), deren Datum mehr als
     * [AUFBEWAHRUNG_TAGE] Tage vor [heute] liegt. Bei [ladeFehler] wird nichts entfernt.
     */
    @Synchronized
    fun raeumeAuf(heute: LocalDate) {
        if (ladeFehler) return
        // isBefore is strict, so an entry dated exactly 60 days before heute is kept and one dated
        // 61 days before is removed.
        val grenze = heute.minusDays(AUFBEWAHRUNG_TAGE)
        val behalten = zustand.value.filter {
            !(it.wiederholung == Wiederholung.KEINE && it.datum.isBefore(grenze))
        }
        val entfernt = zustand.value.size - behalten.size
        if (entfernt > 0) {
            Protokoll.i(M, "aufgeraeumt: $entfernt alte Termine entfernt")
            // The result is ignored. On failure the state stays unchanged, and the cleanup runs
            // again on the next call.
            schreibe(behalten)
        }
    }

    fun finde(id: String): Termin? = zustand.value.firstOrNull { it.id == id }

    /** Alle Termine, die an [tag] stattfinden, nach Uhrzeit sortiert. */
    fun termineAm(tag: LocalDate): List<Termin> =
        zustand.value.filter { it.findetStattAm(tag) }.sortedBy { it.zeit }

    // --- Persistenz ---------------------------------------------------------------------------

    private fun schreibe(liste: List<Termin>): Boolean {
        var stream: FileOutputStream? = null
        return try {
            val array = JSONArray().apply { liste.forEach { put(alsJson(it)) } }
            stream = datei.startWrite()
            stream.write(array.toString().toByteArray())
            datei.finishWrite(stream)
            // The in-memory state changes only after finishWrite succeeds, so observers never see
            // entries that were not saved.
            zustand.value = liste
            true
        } catch (e: Exception) {
            // failWrite runs only if startWrite returned a stream. It discards the partial write
            // and leaves the previous file in place.
            stream?.let { datei.failWrite(it) }
            Protokoll.e(M, "Schreiben fehlgeschlagen", e)
            false
        }
    }

    private fun lade(): LadeErgebnis = try {
        val array = JSONArray(String(datei.readFully()))
        LadeErgebnis((0 until array.length()).map { ausJson(array.getJSONObject(it)) }, false)
    } catch (e: FileNotFoundException) {
        LadeErgebnis(emptyList(), false)            // echte Leerablage: dauerhaft beschreibbar
    } catch (e: Exception) {
        Protokoll.e(M, "Laden fehlgeschlagen", e)
        LadeErgebnis(emptyList(), true)
    }

    private fun alsJson(t: Termin) = JSONObject()
        .put("id", t.id)
        .put("titel", t.titel)
        .put("kategorie", t.kategorie)
        .put("notiz", t.notiz)
        .put("datum", t.datum.toString())
        .put("zeit", t.zeit.toString())
        .put("wiederholung", t.wiederholung.name)
        .put("geaendert", t.geaendert)

    private fun ausJson(o: JSONObject) = Termin(
        id = o.getString("id"),
        titel = o.getString("titel"),
        kategorie = o.optString("kategorie", "sonstiges"),
        notiz = o.optString("notiz", ""),
        datum = LocalDate.parse(o.getString("datum")),
        zeit = LocalTime.parse(o.getString("zeit")),
        wiederholung = Wiederholung.valueOf(o.optString("wiederholung", Wiederholung.KEINE.name)),
        geaendert = o.optLong("geaendert", 0L)
    )

    companion object {
        private const val M = "TerminSpeicher"
        private const val DATEI = "termine.json"

        /** Einmal-Termine, deren Datum länger als so viele Tage zurückliegt, werden entfernt. */
        private const val AUFBEWAHRUNG_TAGE = 60L

        @Volatile private var instanz: TerminSpeicher? = null

        // The double-checked lock on a volatile field creates only one instance, even with
        // concurrent callers.
        fun hole(context: Context): TerminSpeicher = instanz ?: synchronized(this) {
            instanz ?: TerminSpeicher(context).also { instanz = it }
        }
    }
}
