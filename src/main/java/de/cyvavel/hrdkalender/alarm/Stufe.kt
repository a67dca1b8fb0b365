package de.cyvavel.hrdkalender.alarm

/** Die drei Alarmstufen. */
enum class Stufe {
    /**
     * Declaration order fixes ordinal and compareTo.
     */
    TAG_VORHER,
    STUNDE_VORHER,
    FUENF_MINUTEN,
}
