package de.cyvavel.hrdkalender.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import de.cyvavel.hrdkalender.core.Protokoll
import de.cyvavel.hrdkalender.data.Einstellungen
import de.cyvavel.hrdkalender.data.TerminSpeicher
import de.cyvavel.hrdkalender.ui.HauptActivity
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Plant Erinnerungen und arbeitet sie nacheinander ab; jeder Anlass führt zu [verarbeite].
 */
object AlarmPlaner {

    const val AKTION_ALARM = "de.cyvavel.hrdkalender.ALARM"

    private const val M = "AlarmPlaner"
    private val sperre = Any()

    /** Wie viele Tage im Voraus Erinnerungen vorgehalten werden. */
    private const val VORSCHAU_TAGE = 40L

    /**
     * Meldet alle Erinnerungen, die seit dem letzten Lauf fällig geworden sind,
     * und plant die nächste.
     */
    fun verarbeite(context: Context, grund: String) {
        // Runs are serialized so that two triggers cannot read the same last stand and report the
        // same reminders twice.
        synchronized(sperre) {
            val app = context.applicationContext
            val einst = Einstellungen.hole(app)
            val termine = TerminSpeicher.hole(app)

            val zone = ZoneId.systemDefault()
            val dieserLauf = System.currentTimeMillis()
            val jetzt = LocalDateTime.ofInstant(Instant.ofEpochMilli(dieserLauf), zone)

            // Zuletzt gelesener Stand = Beginn des Zeitstücks, das jetzt entdeckt wird.
            val zuletzt = einst.letzterStand.let { if (it == 0L || it > dieserLauf) dieserLauf else it }
            // A stored stand of 0, or one later than now (e.g. after the clock was set back),
            // starts the window at now, so nothing earlier is reported.
            val von = LocalDateTime.ofInstant(Instant.ofEpochMilli(zuletzt), zone)
            val einstellungen = einst.werte.value
            val reihe = termine.termine.value

            val fenster = ErinnerungsRechner.ereignisse(
                reihe,
                von,
                jetzt.plusDays(VORSCHAU_TAGE),
                einstellungen.morgenZeit,
                zone,
            )

            // A trigger time equal to now counts as due, not as future.
            val (faellig, kuenftig) = fenster.partition { !it.ausloesung.isAfter(jetzt) }

            // Stand sofort merken, damit das Fenster nicht doppelt gesehen wird.
            einst.letzterStand = dieserLauf

            val zuMelden = ErinnerungsRechner.bereinige(faellig, jetzt)
            val inhalte = zuMelden.mapNotNull { ereignis ->
                if (ereignis.istMorgenansage) {
                    AlarmTexte.fuerMorgen(termine.termineAm(jetzt.toLocalDate()), einstellungen, jetzt)
                } else {
                    // Reminders whose appointment is no longer in the list are dropped. Events
                    // that are not morning announcements must carry a start.
                    reihe.firstOrNull { it.id == ereignis.terminId }
                        ?.let { AlarmTexte.fuerTermin(it, ereignis.start!!, jetzt) }
                }
            }

            Protokoll.i(
                M,
                "verarbeite grund=$grund nach=$von jetzt=$jetzt faellig=${faellig.size} " +
                    "zeigen=${inhalte.size} naechster=${kuenftig.firstOrNull()?.ausloesung}",
            )

            // Erst die Anzeige, dann die nächste Erinnerung.
            if (inhalte.isNotEmpty()) {
                AlarmDienst.starte(app, inhalte)
            } else if (AlarmDienst.aktiv.value.isEmpty()) {
                // Keine neuen Erinnerungen, aber uebriggebliebene Hinweise
                // ohne Antwort: erneut anzeigen, damit nichts verschwindet.
                val offene = AlarmInhalt.listeAusText(einst.aktiveAlarme)
                if (offene.isNotEmpty()) {
                    Protokoll.i(M, "Nehme ${offene.size} unbestaetigte Hinweise wieder auf")
                    AlarmDienst.starte(app, offene)
                }
            }
            plane(app, kuenftig.firstOrNull()?.ausloesung, zone)
        }
    }

    private fun plane(ctx: Context, zeit: LocalDateTime?, zone: ZoneId) {
        val wecker = ctx.getSystemService(AlarmManager::class.java)
        // The fixed request code and action yield the same PendingIntent each time, so a new plan
        // replaces the pending alarm instead of adding another.
        val weckruf = PendingIntent.getBroadcast(
            ctx,
            1,
            Intent(ctx, AlarmEmpfaenger::class.java).setAction(AKTION_ALARM),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // With no future reminder within the 40-day window, the pending alarm is cancelled.
        if (zeit == null) {
            wecker.cancel(weckruf)
            return
        }
        // This uses the same zone as the window, so the alarm fires at the local wall-clock time.
        val zeitMillis = zeit.atZone(zone).toInstant().toEpochMilli()
        // Oeffnet beim Antippen der Weckanzeige den Kalender.
        val oeffnen = PendingIntent.getActivity(
            ctx,
            2,
            Intent(ctx, HauptActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        try {
            // Weckuhr-Alarm; ohne Berechtigung greift der Ersatz unten.
            wecker.setAlarmClock(AlarmManager.AlarmClockInfo(zeitMillis, oeffnen), weckruf)
            Protokoll.i(M, "geplant (AlarmClock) fuer $zeit")
        } catch (e: SecurityException) {
            Protokoll.w(M, "Exakter Alarm nicht erlaubt, nutze Ersatz", e)
            // This fallback is not exact, so the system may deliver it later than zeitMillis.
            wecker.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, zeitMillis, weckruf)
        }
    }

    /** Ob exakte Alarme erlaubt sind. */
    fun exaktErlaubt(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ctx.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
}
