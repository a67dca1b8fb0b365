package de.cyvavel.hrdkalender.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.database.ContentObserver
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import de.cyvavel.hrdkalender.R
import de.cyvavel.hrdkalender.core.Protokoll
import de.cyvavel.hrdkalender.data.Einstellungen
import de.cyvavel.hrdkalender.ui.HauptActivity

import java.time.LocalDateTime

import kotlin.coroutines.resume
import kotlin.math.ceil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Vordergrunddienst fuer aktive Termin-Erinnerungen.
 *
 * Der Dienst wiederholt Ton und Stimme des ersten Eintrags aus [zustand], bis
 * jeder Eintrag per Knopfdruck bestaetigt ist - oder [MAX_DAUER_MS] (60 Min)
 * ohne Quittung verstrichen sind: dann werden die Eintraege als verpasst
 * vermerkt und leise nachgemeldet.
 *
 * ZUSTANDSHALTUNG: Die aktiven Eintraege werden persistent mitgeschrieben
 * (Einstellungen.aktiveAlarme) und bei einem Neustart ohne Intent
 * (START_STICKY) wiederhergestellt.
 *
 * LAUTSTAERKE: Der Dienst hebt die Lautstaerke des Weckerstroms auf
 * [MIN_LAUTSTAERKE] an (nur wenn darunter) und haelt sie per Beobachter dort.
 * Beim Beenden wird die alte Lautstaerke wiederhergestellt.
 */
class AlarmDienst : Service() {

    /**
     * SupervisorJob keeps a failed child from cancelling the scope. Main.immediate runs the loop
     * on the main thread, where zustand is also changed.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var schleife: Job? = null
    private lateinit var audio: AudioManager
    private var spieler: MediaPlayer? = null
    private var sprecher: Sprecher? = null
    private var wachsperre: PowerManager.WakeLock? = null

    /** Alte Lautstaerke zur Wiederherstellung [stelleLautstaerkeWiederHer];
     *  -1 = nichts angehoben. */
    private var alteLautstaerke = -1
    /** Alter Nicht-Stoeren-Status zur Wiederherstellung; -1 = nicht veraendert. */
    private var alterFilter = -1

    /** Beobachtet Aenderungen der Systemeinstellungen und erzwingt die
     *  Mindestlautstaerke, solange Erinnerungen aktiv sind. */
    private val beobachter = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selbst: Boolean) {
            // Raising the volume changes a setting itself and calls this again. That second call
            // finds ist >= soll and changes nothing.
            if (zustand.value.isNotEmpty()) sichereLautstaerke()
        }
    }

    override fun onCreate() {
        super.onCreate()
        Protokoll.starte(this)
        audio = getSystemService(AudioManager::class.java)
        erstelleKanaele(this)
        contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI, /* benachrichtigeUntergeordnete = */ true, beobachter
        )
        Protokoll.i(M, "erstellt")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Liste aus den Einstellungen wiederherstellen, falls der Dienst ohne
        // Zustand (z. B. nach einem START_STICKY-Neustart) gestartet wurde.
        val einstellungen = Einstellungen.hole(this)
        // The companion state lives as long as the process, so the persisted list is only read
        // when the in-memory list is empty.
        if (zustand.value.isEmpty()) {
            zustand.value = AlarmInhalt.listeAusText(einstellungen.aktiveAlarme)
        }
        val vorher = zustand.value

        when (intent?.action) {
            AKTION_BESTAETIGEN -> {
                val id = intent.getStringExtra(EXTRA_ID)
                setze(vorher.filterNot { it.id == id })
            }
            AKTION_ZEIGEN -> {
                // Entries whose id is already active are dropped and new ones are appended, so the
                // front entry stays the same.
                val neu = AlarmInhalt.listeAusText(intent.getStringExtra(EXTRA_INHALTE))
                    .filter { inhalt -> vorher.none { it.id == inhalt.id } }
                setze(vorher + neu)
            }
            else -> Unit // Neustart ohne Intent (START_STICKY): Liste nur wiederhergestellt
        }
        val aktiv = zustand.value
        Protokoll.i(M, "Start aktion=${intent?.action} vorher=${vorher.size} jetzt=${aktiv.size}")

        if (aktiv.isEmpty()) {
            // Probelauf ohne Inhalte: einmalig eine Probe-Notiz zeigen, dann beenden.
            if (intent?.action == AKTION_ZEIGEN) {
                // starte() uses startForegroundService, which demands startForeground even when
                // the service stops right away.
                vordergrund(AlarmTexte.probe(LocalDateTime.now()))
            }
            beende()
            return START_NOT_STICKY
        }
        // Vordergrund immer (er-)setzen, damit die Notiz den aktuellen Stand zeigt.
        vordergrund(aktiv.first())
        // Die Wiederholungsschleife nur neu aufsetzen, wenn sie nicht laeuft,
        // ein anderer Eintrag vorne steht oder neue Inhalte gezeigt werden sollen.
        val laeuft = schleife?.isActive == true
        // Once the front entry is confirmed, the next one moves up and the loop restarts. That
        // resets start and runde, so the 60-minute limit begins anew and the sound volume falls
        // back to 0.45.
        val neuerEintrag = aktiv.firstOrNull()?.id != vorher.firstOrNull()?.id
        // AKTION_ZEIGEN always restarts the loop, even if every delivered entry was already
        // active.
        if (!laeuft || neuerEintrag || intent?.action == AKTION_ZEIGEN) {
            starteSchleife()
        }
        // START_STICKY: ermoeglicht den Neustart ohne Intent (Zustand oben aus
        // den Einstellungen wiederhergestellt).
        return START_STICKY
    }

    /** Neuer Zustand wird persistent mitgeschrieben, damit er Dienst-/Prozesstod
     *  ueberlebt (STICKY-Neustart stellt genau diese Liste wieder her). */
    private fun setze(liste: List<AlarmInhalt>) {
        zustand.value = liste
        Einstellungen.hole(this).aktiveAlarme = AlarmInhalt.listeAlsText(liste)
    }

    private fun vordergrund(inhalt: AlarmInhalt) {
        val notiz = baueNotiz(this, inhalt, zustand.value.size)
        try {
            // From Android 14 on, startForeground needs a service type. systemExempted may be
            // refused, so mediaPlayback is the second choice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    startForeground(
                        NOTIZ_ID, notiz,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
                    )
                } catch (e: Exception) {
                    // Typ nicht erlaubt: auf mediaPlayback ausweichen.
                    Protokoll.w(M, "Typ systemExempted abgelehnt, nutze mediaPlayback", e)
                    startForeground(
                        NOTIZ_ID, notiz,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                    )
                }
            } else {
                startForeground(NOTIZ_ID, notiz)
            }
        } catch (e: Exception) {
            // Vordergrund nicht durchsetzbar: die Notiz wenigstens direkt posten.
            Protokoll.e(M, "Vordergrunddienst nicht moeglich", e)
            // This is posted with the same id, so a later successful startForeground replaces it.
            getSystemService(NotificationManager::class.java).notify(NOTIZ_ID, notiz)
        }
    }

    /**
     * Wiederholt Ton und Stimme des ersten Eintrags, bis [zustand] leer ist.
     * Jeder Abschnitt von [LAUT_MS] + [PAUSE_MS] beginnt mit [LAUT_MS] Wecken,
     * danach wird pausiert. Die Klanglautstaerke steigt von Runde zu Runde.
     * Nach [MAX_DAUER_MS] ohne Bestaetigung -> verpasst.
     */
    private fun starteSchleife() {
        // The old sound and speech stop first, so two rounds never overlap.
        schleife?.cancel()
        gibSpielerFrei()
        sprecher?.stopp()
        if (sprecher == null) sprecher = Sprecher(this, true)
        // The wake lock is made once per service instance and times out after 3_660_000 ms (61
        // min). It is not reference counted, so each restarted loop renews that timeout.
        if (wachsperre == null) {
            wachsperre = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hrdkalender:alarm")
                .also { it.setReferenceCounted(false) }
        }
        wachsperre?.acquire(MAX_DAUER_MS + 60_000)

        schleife = scope.launch {
            // elapsedRealtime statt Wanduhr: Uhrzeitspruenge verfaelschen die
            // 60-Minuten-Grenze nicht.
            val start = SystemClock.elapsedRealtime()
            var runde = 0
            while (isActive && zustand.value.isNotEmpty()) {
                val dauer = SystemClock.elapsedRealtime() - start
                if (dauer > MAX_DAUER_MS) {
                    verpasse()
                    break
                }
                // Called in every round, pauses included, so a dismissed display returns within
                // seconds while entries are active.
                oeffneAnzeige()
                // Each 300_000 ms section wakes during its first 180_000 ms and pauses for the
                // rest. At dauer = 200_000 the remainder is 200_000, so this round pauses. At
                // dauer = 310_000 it is 10_000, so it wakes. A round that starts just before
                // 180_000 still plays its sound and speech to the end.
                if (dauer % (LAUT_MS + PAUSE_MS) < LAUT_MS) {
                    // first() cannot fail here: the loop condition just checked isNotEmpty, and
                    // nothing suspends in between on the main thread.
                    val eintrag = zustand.value.first()
                    sichereLautstaerke()
                    vibriere()
                    val klang = if (eintrag.art == AlarmInhalt.Art.MORGEN) R.raw.klang_morgen else R.raw.klang_termin
                    // Lautstaerke des Klangs steigt je Runde, hoechstens voll.
                    val volumen = (runde * 0.2f + 0.45f).coerceAtMost(1.0f)
                    // The factor grows by 0.2 per round and keeps counting across sections. Round
                    // 0 plays at 0.45, round 1 at 0.65, round 2 at 0.85, and from round 3 on at
                    // 1.0. It scales relative to the alarm stream, which sichereLautstaerke keeps
                    // at or above its minimum.
                    spieleKlang(klang, volumen)
                    val gesprochen = sprecher?.sprich(
                        eintrag.sprechtext,
                        Einstellungen.hole(this@AlarmDienst).werte.value.sprechTempo,
                    ) ?: false
                    Protokoll.i(M, "Runde $runde id=${eintrag.id} gesprochen=$gesprochen")
                    runde++
                    delay(if (gesprochen) 6000L else 2500L)
                } else {
                    // During the pause the loop wakes every 5 s, so the 60-minute check and
                    // reopening the display run at that granularity. While waking, the check can
                    // run late by one sound plus speech.
                    delay(5000L)
                }
            }
        }
    }

    /** Oeffnet die Vollbild-Anzeige, sofern sie nicht schon sichtbar ist. */
    private fun oeffneAnzeige() {
        if (alarmSichtbar) return
        try {
            startActivity(
                Intent(this, AlarmActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                    ),
            )
        } catch (e: Exception) {
            // Die Notiz mit Vollbild bleibt der zweite Weg.
            Protokoll.w(M, "Anzeige nicht direkt startbar", e)
        }
    }

    /**
     * Spielt einen Klang als Wecker-Audio von Anfang bis Ende und wartet
     * ([suspendCancellableCoroutine]) auf dessen Ende oder einen Fehler.
     */
    private suspend fun spieleKlang(res: Int, staerke: Float) {
        // Completion, error, exception and cancellation can each try to finish. The isActive
        // checks let resume run at most once.
        suspendCancellableCoroutine { fortsetzung ->
            try {
                val player = MediaPlayer()
                // Stored before prepare so that cancellation and beende can release a player that
                // is not yet playing.
                spieler = player
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                // MediaPlayer no longer needs the descriptor once setDataSource returns, so it may
                // be closed here.
                resources.openRawResourceFd(res).use { fd ->
                    player.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                }
                player.setVolume(staerke, staerke)
                player.setOnCompletionListener {
                    gibSpielerFrei()
                    if (fortsetzung.isActive) fortsetzung.resume(Unit)
                }
                player.setOnErrorListener { _, was, extra ->
                    Protokoll.w(M, "Klangfehler $was/$extra")
                    gibSpielerFrei()
                    if (fortsetzung.isActive) fortsetzung.resume(Unit)
                    // Returning true marks the error as handled, so the completion listener is not
                    // called as well.
                    true
                }
                fortsetzung.invokeOnCancellation { gibSpielerFrei() }
                player.prepare()
                player.start()
            } catch (e: Exception) {
                Protokoll.e(M, "Klang nicht abspielbar", e)
                gibSpielerFrei()
                if (fortsetzung.isActive) fortsetzung.resume(Unit)
            }
        }
    }

    private fun gibSpielerFrei() {
        // The field is cleared before release, so when completion and cancellation both call this,
        // the player is released once.
        val spieler = spieler ?: return
        this.spieler = null
        try {
            spieler.release()
        } catch (e: Exception) {
            // Freigabe darf scheitern, der Spieler wird ohnehin verworfen.
        }
    }

    private fun vibriere() {
        try {
            val vibrator = getSystemService(Vibrator::class.java)
            // Starts at once, 350 ms on, 200 ms off, 350 ms on. The -1 plays the pattern once.
            if (vibrator == null || !vibrator.hasVibrator()) return
            // Zwei kurze Stoesse als Wecker-Vibration.
            vibrator.vibrate(
                VibrationEffect.createWaveform(longArrayOf(0, 350, 200, 350), -1),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build(),
            )
        } catch (e: Exception) {
            Protokoll.w(M, "Vibration nicht moeglich", e)
        }
    }

    // ── Lautstaerke ──────────────────────────────────────────────────────────

    /**
     * Lautstaerke sichern: Wecker-Stream auf MIN_LAUTSTAERKE anheben (nur
     * hoch, nie runter) und die alte merken. Steht "Nicht stoeren" auf
     * "Lautlos", wird es auf "Nur Wecker" gestellt, sofern der Zugriff erteilt ist.
     */
    private fun sichereLautstaerke() {
        try {
            val nm = getSystemService(NotificationManager::class.java)
            if (nm.isNotificationPolicyAccessGranted && nm.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE) {
                // This branch only runs while the filter is NONE, so alterFilter can only ever
                // hold NONE, and the restore sets 'Lautlos' again.
                if (alterFilter < 0) alterFilter = nm.currentInterruptionFilter
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
                Protokoll.i(M, "Nicht-stoeren von 'Lautlos' auf 'Nur Wecker' gestellt")
            }
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            // A maximum of 7 gives ceil(5.6) = 6, and a maximum of 15 gives 12.
            val soll = ceil(max * MIN_LAUTSTAERKE).toInt()
            val ist = audio.getStreamVolume(AudioManager.STREAM_ALARM)
            if (ist < soll) {
                // Only the first value below the target is kept, so the restore returns to the
                // level before the first raise.
                if (alteLautstaerke < 0) alteLautstaerke = ist
                audio.setStreamVolume(AudioManager.STREAM_ALARM, soll, 0)
                Protokoll.i(M, "Weckerlautstaerke $ist -> $soll (max $max)")
            }
        } catch (e: Exception) {
            Protokoll.w(M, "Lautstaerke nicht setzbar", e)
        }
    }

    /** Stellt Weckerlautstaerke und Nicht-Stoeren-Filter wieder her, sofern
     *  sie zuvor geaendert wurden. */
    private fun stelleLautstaerkeWiederHer() {
        try {
            if (alteLautstaerke >= 0) audio.setStreamVolume(AudioManager.STREAM_ALARM, alteLautstaerke, 0)
            // Alten Filter nur zurueckstellen, wenn wir ihn geaendert haben.
            val nm = getSystemService(NotificationManager::class.java)
            when (alterFilter) {
                NotificationManager.INTERRUPTION_FILTER_ALL -> nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
                NotificationManager.INTERRUPTION_FILTER_PRIORITY -> nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
                NotificationManager.INTERRUPTION_FILTER_ALARMS -> nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
                NotificationManager.INTERRUPTION_FILTER_NONE -> nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
            }
        } catch (e: Exception) {
            Protokoll.w(M, "Lautstaerke nicht wiederherstellbar", e)
        }
        // Resetting the markers makes a second call, as from onDestroy after beende, a no-op for
        // volume and filter.
        alteLautstaerke = -1
        alterFilter = -1
    }

    // ── Beenden ──────────────────────────────────────────────────────────────

    /**
     * 60 Minuten ohne Bestaetigung: die Merktexte aller aktiven Eintraege
     * werden als verpasst gespeichert und still nachgemeldet, danach endet
     * der Dienst.
     */
    private fun verpasse() {
        val inhalte = zustand.value
        Protokoll.w(M, "Keine Bestaetigung nach ${MAX_DAUER_MS / 60_000} Minuten, ${inhalte.size} Hinweise als verpasst vermerkt")
        // Blank texts are dropped. If none remain, no notice is posted, but the list is still
        // cleared below.
        val vermerke = inhalte.map { it.merktext }.filter { it.isNotBlank() }
        if (vermerke.isNotEmpty()) {
            Einstellungen.hole(this).verpasstHinzu(vermerke)
            // Request codes 3, 4 and 5 are distinct, so these PendingIntents do not replace each
            // other.
            val tap = PendingIntent.getActivity(
                this, 5, Intent(this, HauptActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            getSystemService(NotificationManager::class.java).notify(NOTIZ_VERPASST, NotificationCompat.Builder(this, KANAL_STILL)
                .setSmallIcon(R.drawable.ic_stat_glocke)
                .setContentTitle("Verpasste Erinnerung")
                .setContentText(vermerke.joinToString("; "))
                .setStyle(NotificationCompat.BigTextStyle().bigText(vermerke.joinToString("\n")))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build())
        }
        // beende does not touch the list. Without clearing it here, the next onStartCommand would
        // restore the persisted entries.
        setze(emptyList()) // Persistente Liste leeren, bevor der Dienst endet
        beende()
    }

    private fun beende() {
        schleife?.cancel(); schleife = null
        gibSpielerFrei()
        sprecher?.schliesse()
        sprecher = null
        stelleLautstaerkeWiederHer()
        // A timed wake lock may already have expired, and releasing a lock that is not held
        // throws.
        wachsperre?.takeIf { it.isHeld }?.release(); wachsperre = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        Protokoll.i(M, "beendet")
    }

    override fun onDestroy() {
        // beende may already have run. The cleanup calls are repeatable because the fields are
        // nulled and the markers reset to -1.
        contentResolver.unregisterContentObserver(beobachter)
        schleife?.cancel()
        scope.cancel()
        gibSpielerFrei()
        sprecher?.schliesse()
        stelleLautstaerkeWiederHer()
        wachsperre?.takeIf { it.isHeld }?.release()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val AKTION_BESTAETIGEN = "de.cyvavel.hrdkalender.BESTAETIGEN"
        private const val AKTION_ZEIGEN = "de.cyvavel.hrdkalender.ZEIGEN"
        private const val EXTRA_ID = "id"
        private const val EXTRA_INHALTE = "inhalte"
        private const val M = "AlarmDienst"
        private const val KANAL = "erinnerung_v1"
        /** Notfall-Kanal: laeuft, wenn der Vordergrunddienst nicht startet. */
        private const val KANAL_NOTFALL = "erinnerung_notfall_v1"
        /** Leiser Kanal fuer den Hinweis auf 60 Min nicht bestaetigte Erinnerungen. */
        private const val KANAL_STILL = "verpasst_v1"
        private const val NOTIZ_ID = 4711
        private const val NOTIZ_VERPASST = 4712
        /** Weckdauer am Anfang jedes Abschnitts. */
        private const val LAUT_MS = 180_000L
        /** Pause nach der Weckdauer bis zum naechsten Abschnitt. */
        private const val PAUSE_MS = 120_000L
        /**
         * 60 minutes.
         */
        private const val MAX_DAUER_MS = 3_600_000L
        /** Mindestanteil der maximalen Weckerlautstaerke. */
        private const val MIN_LAUTSTAERKE = 0.8

        /**
         * Held in the companion so starte, bestaetige and the UI can read and change it without
         * binding. All instances in one process share it.
         */
        private val zustand = MutableStateFlow<List<AlarmInhalt>>(emptyList())
        val aktiv: StateFlow<List<AlarmInhalt>> = zustand

        /** true, solange die AlarmActivity sichtbar ist. */
        @Volatile
        var alarmSichtbar = false

        fun starte(ctx: Context, inhalte: List<AlarmInhalt>) {
            val intent = Intent(ctx, AlarmDienst::class.java).setAction(AKTION_ZEIGEN)
                .putExtra(EXTRA_INHALTE, AlarmInhalt.listeAlsText(inhalte))
            try {
                ContextCompat.startForegroundService(ctx, intent)
            } catch (e: Exception) {
                // Dienst nicht startbar: Zustand selbst fuehren und eine
                // Notfall-Benachrichtigung mit Ton zeigen.
                Protokoll.e(M, "Dienst nicht startbar, nutze Notfall-Benachrichtigung", e)
                erstelleKanaele(ctx)
                // This is the same merge as AKTION_ZEIGEN: known ids are skipped and new entries
                // appended.
                val liste = zustand.value + inhalte.filter { inhalt -> zustand.value.none { it.id == inhalt.id } }
                zustand.value = liste
                Einstellungen.hole(ctx).aktiveAlarme = AlarmInhalt.listeAlsText(liste)
                // The emergency channel plays its own alarm sound, since no service is running to
                // play one.
                liste.firstOrNull()?.let { erster ->
                    ctx.getSystemService(NotificationManager::class.java)
                        .notify(NOTIZ_ID, baueNotiz(ctx, erster, liste.size, KANAL_NOTFALL))
                }
            }
        }

        fun bestaetige(ctx: Context, id: String) {
            Protokoll.i(M, "bestaetigt id=$id")
            try {
                ctx.startService(
                    Intent(ctx, AlarmDienst::class.java).setAction(AKTION_BESTAETIGEN).putExtra(EXTRA_ID, id),
                )
            } catch (e: Exception) {
                // Dienst nicht erreichbar: Eintrag direkt aus dem Zustand entfernen.
                Protokoll.e(M, "Bestaetigung nicht zustellbar", e)
                val liste = zustand.value.filterNot { it.id == id }
                zustand.value = liste
                Einstellungen.hole(ctx).aktiveAlarme = AlarmInhalt.listeAlsText(liste)
                if (liste.isEmpty()) {
                    // The ongoing notice stays until the last entry is confirmed.
                    ctx.getSystemService(NotificationManager::class.java).cancel(NOTIZ_ID)
                }
            }
        }

        /**
         * Re-creating an existing channel leaves its sound, vibration and importance unchanged, so
         * repeated calls are harmless. Changing those settings needs a new channel id.
         */
        fun erstelleKanaele(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            val kanal = NotificationChannel(KANAL, "Erinnerungen", NotificationManager.IMPORTANCE_HIGH)
            kanal.description = "Termin-Erinnerungen mit Ton und Vollbild"
            // Ton und Vibration kommen vom Dienst selbst.
            kanal.setSound(null, null)
            kanal.enableVibration(false)
            kanal.setBypassDnd(true)
            kanal.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            nm.createNotificationChannel(kanal)
            val notfall = NotificationChannel(KANAL_NOTFALL, "Erinnerungen (Ersatzweg)", NotificationManager.IMPORTANCE_HIGH)
            notfall.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            notfall.enableVibration(true)
            notfall.setBypassDnd(true)
            notfall.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            nm.createNotificationChannel(notfall)
            nm.createNotificationChannel(
                NotificationChannel(KANAL_STILL, "Verpasste Erinnerungen", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }

        private fun baueNotiz(ctx: Context, inhalt: AlarmInhalt, anzahl: Int, kanal: String = KANAL): Notification {
            val oeffnen = PendingIntent.getActivity(
                ctx, 3,
                Intent(ctx, AlarmActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Request code 4 and the intent are the same for every entry, and FLAG_UPDATE_CURRENT
            // overwrites the extra. So the button always confirms the entry currently in front.
            val verstanden = PendingIntent.getService(
                ctx, 4,
                Intent(ctx, AlarmDienst::class.java).setAction(AKTION_BESTAETIGEN).putExtra(EXTRA_ID, inhalt.id),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // zeilen ["9:00", "Arzt"] with anzahl 3 gives "9:00, Arzt  (+2 weitere)".
            val text = inhalt.zeilen.joinToString(", ") + (if (anzahl > 1) "  (+${anzahl - 1} weitere)" else "")
            return NotificationCompat.Builder(ctx, kanal)
                .setSmallIcon(R.drawable.ic_stat_glocke)
                .setContentTitle(inhalt.kurztext)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(oeffnen)
                .setFullScreenIntent(oeffnen, true)
                .addAction(0, "Verstanden", verstanden)
                .build()
        }
    }
}
