package de.cyvavel.hrdkalender.alarm

import java.time.LocalDateTime

/** Ein geplantes Auslösen: Erinnerung zu einem Termin oder Morgenansage. */
data class Ereignis(
    val ausloesung: LocalDateTime,
    /** null markiert den Morgen-Alarm. */
    val terminId: String?,
    val start: LocalDateTime?,
    val stufe: Stufe?,
) {
    /**
     * Decided by terminId alone; start and stufe are not checked.
     */
    val istMorgenansage: Boolean get() = terminId == null
}
