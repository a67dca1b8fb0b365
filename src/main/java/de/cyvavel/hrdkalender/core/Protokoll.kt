/*
 * Each log line goes to Android logcat and, once a file is set, is appended with a UTC timestamp
 * and a level letter to a diagnostics file in device-protected storage. starte must run first;
 * until then only logcat receives lines. File writes run in call order on one background thread,
 * so callers do not wait for disk I/O. i, w and e differ only in level, and w and e can append a
 * throwable's class name.
 */
package de.cyvavel.hrdkalender.core

import android.content.Context
import android.util.Log
import java.io.File
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Protokoll {

    private const val TAG = "HRDKalender"
    // Obergrenze der Diagnosedatei; beim Überschreiten wird sie zu diagnose-alt.txt umbenannt.
    private const val MAX_DATEI_BYTES = 512_000L

    /**
     * Volatile so that a path set by starte on one thread is seen by schreibe on other threads.
     */
    @Volatile
    private var datei: File? = null
    /**
     * A single daemon thread keeps appends in order, never runs two rotations at once, and does
     * not keep the process alive.
     */
    private val schreiber = Executors.newSingleThreadExecutor { r ->
        Thread(r, "HRD-Diagnose").apply { isDaemon = true }
    }

    fun starte(context: Context) {
        datei = File(context.createDeviceProtectedStorageContext().filesDir, "diagnose.txt")
    }

    /**
     * The thread name is read here, on the calling thread, so the line names the caller rather
     * than the writer thread.
     */
    private fun zeile(modul: String, text: String): String = "[$modul][${Thread.currentThread().name}] $text"

    private fun schreibe(stufe: String, zeile: String) {
        val pfad = datei ?: return
        schreiber.execute {
            try {
                // Rotation happens before the append, so the line that crosses the limit still
                // goes into the old file and the next one starts a fresh file; only one older
                // generation is kept.
                if (pfad.exists() && pfad.length() > MAX_DATEI_BYTES) {
                    val alt = File(pfad.parentFile, "diagnose-alt.txt")
                    if (alt.exists()) alt.delete()
                    pfad.renameTo(alt)
                }
                val zeitstempel = Instant.now().toString()
                pfad.appendText("$zeitstempel $stufe $zeile\n")
            } catch (_: Exception) {
                // Fehler beim Schreiben der Diagnosedatei werden ignoriert.
            }
        }
    }

    fun i(modul: String, text: String) {
        val z = zeile(modul, text)
        Log.i(TAG, z)
        schreibe("I", z)
    }

    fun w(modul: String, text: String, fehler: Throwable? = null) {
        // Only the simple class name is added, not the message or stack trace, e.g. "Laden
        // fehlgeschlagen; IOException".
        val z = zeile(modul, text + (fehler?.let { "; ${it.javaClass.simpleName}" } ?: ""))
        Log.w(TAG, z)
        schreibe("W", z)
    }

    fun e(modul: String, text: String, fehler: Throwable? = null) {
        val z = zeile(modul, text + (fehler?.let { "; ${it.javaClass.simpleName}" } ?: ""))
        Log.e(TAG, z)
        schreibe("E", z)
    }
}
