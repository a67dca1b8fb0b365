package de.cyvavel.hrdkalender.data

/** Wie oft ein Termin wiederkehrt (immer um dieselbe Uhrzeit). */
enum class Wiederholung(val text: String) {
    /**
     * Entries are stored by constant name, so renaming a constant breaks reading existing files.
     */
    KEINE("Nur einmal"),
    WOECHENTLICH("Jede Woche"),
    TAEGLICH("Jeden Tag")
}
