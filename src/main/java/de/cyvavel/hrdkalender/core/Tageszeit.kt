/*
 * Four periods of the day, which Zeit.tageszeit chooses by hour.
 */
package de.cyvavel.hrdkalender.core

enum class Tageszeit { MORGEN, MITTAG, ABEND, NACHT }
