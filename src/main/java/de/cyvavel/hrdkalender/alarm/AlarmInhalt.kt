package de.cyvavel.hrdkalender.alarm

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Fertiger Erinnerungstext: erscheint auf dem Bildschirm und wird vorgelesen.
 */
data class AlarmInhalt(
    val id: String,
    val art: Art,
    /** Große Überschrift, z. B. „In einer Stunde" oder die Begrüßung. */
    val ueberschrift: String,
    /** Hauptzeile, z. B. der Termin-Titel. */
    val titel: String,
    /** Weitere Infozeilen (Ort, Endzeit, …). */
    val zeilen: List<String>,
    /** Genau das, was vorgelesen wird. */
    val sprechtext: String,
    /** Kennung der Kategorie für das Bild (z. B. „arzt", „morgen"). */
    val kategorie: String,
    /** Kurzer Text für den Hinweis auf eine verpasste Erinnerung. */
    val merktext: String = "",
) {
    /**
     * For example „HEUTE" and „Zahnarzt" give „HEUTE: Zahnarzt".
     */
    val kurztext: String get() = "$ueberschrift: $titel"

    enum class Art { TERMIN, MORGEN, PROBE }

    fun alsJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("art", art.name)
        .put("ueberschrift", ueberschrift)
        .put("titel", titel)
        .put("zeilen", JSONArray(zeilen))
        .put("sprechtext", sprechtext)
        .put("kategorie", kategorie)
        .put("merktext", merktext)

    companion object {
        @Throws(JSONException::class)
        fun ausJson(o: JSONObject): AlarmInhalt {
            // Every key except merktext is required and throws if missing. An unknown art name
            // throws IllegalArgumentException from valueOf, not JSONException.
            val arr = o.getJSONArray("zeilen")
            return AlarmInhalt(
                id = o.getString("id"),
                art = Art.valueOf(o.getString("art")),
                ueberschrift = o.getString("ueberschrift"),
                titel = o.getString("titel"),
                zeilen = (0 until arr.length()).map { arr.getString(it) },
                sprechtext = o.getString("sprechtext"),
                kategorie = o.getString("kategorie"),
                merktext = o.optString("merktext", ""),
            )
        }

        fun listeAlsText(liste: List<AlarmInhalt>): String =
            JSONArray().also { arr -> liste.forEach { arr.put(it.alsJson()) } }.toString()

        fun listeAusText(text: String?): List<AlarmInhalt> {
            return try {
                // A null text counts as an empty list. Any failure, even one bad entry or an
                // unknown art name, discards the whole list rather than just that entry.
                val arr = JSONArray(text ?: "[]")
                (0 until arr.length()).map { ausJson(arr.getJSONObject(it)) }
            } catch (_: Exception) {
                emptyList()
            }
        }
    }
}
