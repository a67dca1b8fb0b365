package de.cyvavel.hrdkalender.ui

/** Schritte beim Anlegen eines Termins; `nummer` fasst zusammengehörige Schritte zusammen. */
enum class Schritt(val nummer: Int) {
    /**
     * Steps sharing a number, such as STUNDE and MINUTE, count as one.
     */
    WAS(1), TEXT(1), TAG(2), KALENDER(2), STUNDE(3), MINUTE(3), PRUEFEN(4),
    NOTIZ(4), FERTIG(4)
}
