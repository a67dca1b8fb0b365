/*
 * Supplies the result a lifecycle resume-pause effect must return; the library calls its callback
 * when the lifecycle pauses or the effect leaves composition.
 */
package de.cyvavel.hrdkalender.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class PauseOrDisposeEffect(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Beim Pausieren oder Verlassen ist nichts aufzuraeumen.
    }
}
