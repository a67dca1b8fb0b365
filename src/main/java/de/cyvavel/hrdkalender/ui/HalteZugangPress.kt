package de.cyvavel.hrdkalender.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.withTimeoutOrNull

/**
 * onPress-Handler fuer detectTapGestures: wird der Finger nicht innerhalb von
 * 2,5 Sekunden losgelassen, gilt der Druck als gehalten und [onGehalten] wird aufgerufen.
 */
internal fun haltZugangPress(
    onGehalten: () -> Unit,
): suspend PressGestureScope.(Offset) -> Unit = {
    // null bedeutet: Zeitlimit abgelaufen, ohne dass losgelassen wurde
    val losgelassen = withTimeoutOrNull(2500L) {
        // A cancelled press returns false rather than null, so onGehalten runs only while the
        // finger stays down past 2500 ms.
        tryAwaitRelease()
    }
    if (losgelassen == null) {
        onGehalten()
    }
}
