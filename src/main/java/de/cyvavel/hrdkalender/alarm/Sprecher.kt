/*
 * Wraps Android TextToSpeech so callers can wait for the engine to be ready and then suspend until
 * each spoken text finishes. The constructor starts the engine, and its init callback completes a
 * shared readiness result with whether German could be set. The same callback installs a progress
 * listener. Each sprich call registers its continuation under a fresh UUID in a shared map, and
 * the listener removes and resumes it on done, error or stop. After schliesse, tts is null, so
 * sprich returns false.
 */
package de.cyvavel.hrdkalender.alarm

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import de.cyvavel.hrdkalender.core.Protokoll
import de.cyvavel.hrdkalender.core.Zeit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Ansage per lokaler Sprachausgabe fuer den Alarm.
 *
 * TextToSpeech spricht nur nach in `onInit` erfolgreich gemeldeter Initialisierung;
 * [verfuegbar] meldet genau das, oder false, wenn sie fehlschlaegt oder ausbleibt.
 */
class Sprecher(context: Context, private val alsAlarm: Boolean) {

    private var tts: TextToSpeech?
    private val bereit = CompletableDeferred<Boolean>()
    /**
     * Maps utterance ids to suspended callers. Whichever side removes an entry first, the listener
     * or cancellation, is the only one that acts on it.
     */
    private val wartende = ConcurrentHashMap<String, CancellableContinuation<Boolean>>()

    init {
        tts = try {
            TextToSpeech(context.applicationContext) { status -> richteEin(status) }
        } catch (e: Exception) {
            Protokoll.e(M, "Sprachausgabe nicht startbar", e)
            // Completing with false here lets verfuegbar return at once instead of waiting out its
            // 5-second timeout.
            bereit.complete(false)
            null
        }
    }

    private fun richteEin(status: Int) {
        // If the callback runs before the constructor's result is stored in tts, e is null and
        // this counts as a failure.
        val e = tts
        if (status != TextToSpeech.SUCCESS || e == null) {
            Protokoll.w(M, "Sprachausgabe nicht verfuegbar status=$status")
            bereit.complete(false)
            return
        }
        // Only missing or unsupported German makes readiness false, so sprich refuses to speak.
        // Any other result counts as success.
        val sprachOk = when (e.setLanguage(Zeit.DE)) {
            TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED -> false
            else -> true
        }
        e.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(
                    if (alsAlarm) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_MEDIA,
                )
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        e.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) = Unit
            override fun onDone(id: String?) = melde(id, true)

            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) = melde(id, false)
            override fun onError(id: String?, code: Int) = melde(id, false)
            override fun onStop(id: String?, unterbrochen: Boolean) = melde(id, false)
        })
        Protokoll.i(M, "Sprachausgabe bereit deutsch=$sprachOk alarm=$alsAlarm")
        // Readiness completes only after the listener is installed, so no utterance can be spoken
        // without its end being reported.
        bereit.complete(sprachOk)
    }

    private fun melde(id: String?, erfolg: Boolean) {
        // Unknown ids, or ids already removed by cancellation, are ignored.
        val c = id?.let { wartende.remove(it) } ?: return
        // Skips resuming a continuation that is no longer active.
        if (c.isActive) c.resume(erfolg)
    }

    /**
     * A timeout yields false. The deferred keeps its value, so later calls return without waiting.
     */
    suspend fun verfuegbar(): Boolean =
        withTimeoutOrNull(5_000) { bereit.await() } ?: false

    /**
     * Spricht [text] und kehrt erst mit Ende der Wiedergabe zurueck. Ohne
     * Ende oder bei Fehler false.
     */
    suspend fun sprich(text: String, tempo: Float): Boolean {
        if (!verfuegbar()) return false
        val e = tts ?: return false
        // Meldet die Engine das Ende nie, endet das Warten nach 90 Sekunden mit false.
        return withTimeoutOrNull(90_000) {
            suspendCancellableCoroutine { c ->
                val id = UUID.randomUUID().toString()
                // The entry is registered before speak, so an early onDone still finds it.
                wartende[id] = c
                c.invokeOnCancellation {
                    wartende.remove(id)
                    // Runs on cancellation, including the 90-second timeout, and stops the
                    // engine's current playback.
                    e.stop()
                }
                // The rate is set again on every call; 1.0 is normal speed.
                e.setSpeechRate(tempo)
                // QUEUE_FLUSH drops any earlier utterance. When that earlier utterance's onStop is
                // reported, its caller is resumed with false.
                if (e.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) {
                    melde(id, false)
                }
            }
        } ?: false
    }

    fun stopp() {
        tts?.stop()
    }

    /**
     * Stops playback, then releases the engine and clears tts.
     */
    fun schliesse() {
        tts?.stop()
        tts?.shutdown()
        tts = null
    }

    companion object {
        private const val M = "Sprecher"
    }
}
