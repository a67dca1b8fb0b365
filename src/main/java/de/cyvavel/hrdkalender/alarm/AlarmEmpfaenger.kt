/*
 * Receives broadcasts, logs their action and hands it to AlarmPlaner.verarbeite. A null action
 * becomes "unbekannt", and any exception is logged instead of leaving onReceive.
 */
package de.cyvavel.hrdkalender.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import de.cyvavel.hrdkalender.core.Protokoll

/** Nimmt Broadcasts entgegen und übergibt die Aktion an den Planer. */
class AlarmEmpfaenger : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Protokoll.starte(context)
        Protokoll.i("AlarmEmpfaenger", "empfangen ${intent.action}")
        try {
            AlarmPlaner.verarbeite(context, intent.action ?: "unbekannt")
        } catch (e: Exception) {
            Protokoll.e("AlarmEmpfaenger", "Verarbeitung fehlgeschlagen", e)
        }
    }
}
