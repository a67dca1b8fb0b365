package de.cyvavel.hrdkalender

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import de.cyvavel.hrdkalender.alarm.AlarmActivity
import de.cyvavel.hrdkalender.alarm.AlarmDienst
import de.cyvavel.hrdkalender.alarm.AlarmEmpfaenger
import de.cyvavel.hrdkalender.alarm.AlarmInhalt
import de.cyvavel.hrdkalender.alarm.AlarmPlaner
import de.cyvavel.hrdkalender.alarm.AlarmTexte
import de.cyvavel.hrdkalender.core.Zeit
import de.cyvavel.hrdkalender.data.Einstellungen
import de.cyvavel.hrdkalender.data.Speicherort
import de.cyvavel.hrdkalender.data.TerminSpeicher
import de.cyvavel.hrdkalender.data.Wiederholung
import de.cyvavel.hrdkalender.ui.HauptActivity
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.ceil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager

/** Reminders from the app's own starts: receiver → planner → service → alarm screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ErinnerungTest {
    @get:Rule
    val regel = createEmptyComposeRule()

    private val jetzt = LocalDateTime.now()
    private val minute = jetzt.truncatedTo(ChronoUnit.MINUTES)
    private val arztBeginn = minute.plusMinutes(5)
    private val zahnarztBeginn = minute.plusHours(1)
    private val arzt = termin("Arzt", arztBeginn.toLocalDate(), arztBeginn.toLocalTime(), notiz = "Karte mitnehmen")
    private val zahnarzt = termin("Zahnarzt", zahnarztBeginn.toLocalDate(), zahnarztBeginn.toLocalTime(), kategorie = "zahnarzt")
    private val audio get() = app.getSystemService(AudioManager::class.java)
    private val wecker get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private var szene: ActivityScenario<*>? = null

    @After
    fun schliesse() {
        szene?.close()
    }

    private fun millis(zeit: LocalDateTime) = zeit.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** Both reminders are due since the last run two minutes ago; the morning announcement is far off. */
    private fun zweiFaellige() {
        frischeApp()
        TerminSpeicher.hole(app).speichere(arzt)
        TerminSpeicher.hole(app).speichere(zahnarzt)
        val einst = Einstellungen.hole(app)
        einst.aendere(einst.werte.value.copy(morgenZeit = jetzt.toLocalTime().plusHours(12)))
        einst.letzterStand = millis(jetzt.minusMinutes(2))
    }

    /** The alarm comes in; the service the planner asked for is started with that intent. */
    private fun alarmKommt(): ServiceController<AlarmDienst> {
        AlarmEmpfaenger().onReceive(app, Intent(AlarmPlaner.AKTION_ALARM))
        val auftrag = shadowOf(app).nextStartedService
        return Robolectric.buildService(AlarmDienst::class.java, auftrag).create().startCommand(0, 1)
    }

    @Test
    fun appStartPlantDieFruehesteErinnerung() {
        frischeApp()
        val einst = Einstellungen.hole(app)
        einst.aendere(einst.werte.value.copy(morgenZeit = jetzt.toLocalTime().minusHours(1)))
        val beginn = minute.plusMinutes(20)
        TerminSpeicher.hole(app).speichere(termin("Arzt", beginn.toLocalDate(), beginn.toLocalTime(), notiz = "Karte"))
        TerminSpeicher.hole(app).speichere(termin("Turnen", jetzt.toLocalDate().minusDays(1), jetzt.toLocalTime().plusHours(3), Wiederholung.TAEGLICH))
        TerminSpeicher.hole(app).speichere(termin("Chor", jetzt.toLocalDate().plusDays(2), LocalTime.NOON, Wiederholung.WOECHENTLICH))
        szene = ActivityScenario.launch(HauptActivity::class.java)
        val geplant = wecker.scheduledAlarms.single()
        assertEquals(millis(beginn.minusMinutes(5)), geplant.triggerAtMs)
        assertEquals(millis(beginn.minusMinutes(5)), geplant.alarmClockInfo!!.triggerTime)
        // Protokoll writes on its own thread.
        val diagnose = File(Speicherort.kontext(app).filesDir, "diagnose.txt")
        val bis = System.currentTimeMillis() + 5000
        while (!(diagnose.exists() && diagnose.readText().contains("verarbeite grund=AppStart")) && System.currentTimeMillis() < bis) Thread.sleep(50)
        assertTrue(diagnose.readText().contains("verarbeite grund=AppStart"))
    }

    @Test
    fun alarmLaeutetMitNotizKlangVibrationUndStimme() {
        zweiFaellige()
        var klaenge = 0
        ShadowMediaPlayer.setMediaInfoProvider { klaenge++; ShadowMediaPlayer.MediaInfo(100, 0) }
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        val dienst = alarmKommt()

        val notiz: Notification = shadowOf(dienst.get()).lastForegroundNotification
        assertTrue(notiz.extras.getString(Notification.EXTRA_TITLE)!!.matches(Regex("In [45] Minuten: Arzt")))
        val text = notiz.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertEquals("${Zeit.tagBezeichnung(arztBeginn.toLocalDate(), jetzt.toLocalDate())}, um ${Zeit.uhrzeit(arztBeginn.toLocalTime())}, Karte mitnehmen  (+1 weitere)", text)
        assertEquals("Verstanden", notiz.actions.single().title)
        assertEquals(AlarmActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        assertEquals(ceil(max * 0.8).toInt(), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(1, klaenge)
        val gesagt = sprachdienstSpricht()!!
        assertTrue(gesagt, gesagt.matches(Regex("Erinnerung\\. In [45] Minuten, um ${Zeit.uhrzeitGesprochen(arztBeginn.toLocalTime())}: Arzt\\. Karte mitnehmen\\.")))
        assertEquals(millis(zahnarztBeginn.minusMinutes(5)), wecker.peekNextScheduledAlarm()!!.triggerAtMs)

        dienst.withIntent(Intent(app, AlarmDienst::class.java).setAction("de.cyvavel.hrdkalender.BESTAETIGEN").putExtra("id", "Arzt|$arztBeginn"))
            .startCommand(0, 2)
        dienst.withIntent(shadowOf(shadowOf(dienst.get()).lastForegroundNotification.actions.single().actionIntent).savedIntent)
            .startCommand(0, 3)
        assertTrue(shadowOf(dienst.get()).isStoppedBySelf)
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test
    fun alarmBildschirmZeigtUndBestaetigt() {
        zweiFaellige()
        val dienst = alarmKommt()
        shadowOf(app).clearNextStartedActivities()
        val bild = ActivityScenario.launch(AlarmActivity::class.java).also { szene = it }
        lateinit var aktivitaet: AlarmActivity
        bild.onActivity { aktivitaet = it }
        regel.waitForIdle()
        for (text in listOf("Es ist ", "In ", "Arzt", Zeit.tagBezeichnung(arztBeginn.toLocalDate(), jetzt.toLocalDate()),
            "um ${Zeit.uhrzeit(arztBeginn.toLocalTime())}", "Karte mitnehmen", "Danach kommt noch 1 Hinweis.")) {
            regel.siehe(text)
        }
        regel.onNodeWithText("Verstanden").performClick()
        dienst.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        regel.waitForIdle()
        regel.onNodeWithText("Zahnarzt").assertExists()
        regel.onNodeWithText("Danach kommt noch 1 Hinweis.").assertDoesNotExist()
        // The screen is visible, so the restarted loop does not open it again.
        assertNull(shadowOf(app).peekNextStartedActivity())

        regel.onNodeWithText("Verstanden").performClick()
        dienst.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        regel.waitForIdle()
        assertTrue(aktivitaet.isFinishing)
        assertTrue(shadowOf(dienst.get()).isForegroundStopped)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertTrue(AlarmDienst.aktiv.value.isEmpty())
    }

    @Test
    fun nachSechzigMinutenVerpasst() {
        zweiFaellige()
        val dienst = alarmKommt()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))
        val einst = Einstellungen.hole(app)
        assertEquals(listOf(
            "Arzt am ${Zeit.datumLang(arztBeginn.toLocalDate())} um ${Zeit.uhrzeit(arztBeginn.toLocalTime())}",
            "Zahnarzt am ${Zeit.datumLang(zahnarztBeginn.toLocalDate())} um ${Zeit.uhrzeit(zahnarztBeginn.toLocalTime())}",
        ), einst.verpasst.value)
        val still = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Verpasste Erinnerung", still.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(shadowOf(dienst.get()).isStoppedBySelf)
        assertEquals("[]", einst.aktiveAlarme)
    }

    @Test
    fun neueSchleifeErneuertDieWachsperre() {
        zweiFaellige()
        val dienst = alarmKommt()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(50))
        dienst.withIntent(Intent(app, AlarmDienst::class.java).setAction("de.cyvavel.hrdkalender.BESTAETIGEN").putExtra("id", "Arzt|$arztBeginn"))
            .startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        assertEquals(listOf("Zahnarzt"), AlarmDienst.aktiv.value.map { it.titel })
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun dienstNichtStartbarOhneInhalte() {
        frischeApp()
        val abgewiesen = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent): ComponentName = throw IllegalStateException("nicht erlaubt")
        }
        AlarmDienst.starte(abgewiesen, emptyList())
        assertTrue(AlarmDienst.aktiv.value.isEmpty())
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun neustartOhneIntentStelltDieListeWiederHer() {
        frischeApp()
        val probe = AlarmTexte.probe(jetzt)
        Einstellungen.hole(app).aktiveAlarme = AlarmInhalt.listeAlsText(listOf(probe))
        val dienst = Robolectric.buildService(AlarmDienst::class.java).create().startCommand(0, 1)
        assertEquals(listOf(probe), AlarmDienst.aktiv.value)
        assertEquals("Probe: So sieht eine Erinnerung aus",
            shadowOf(dienst.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun morgenansageMitDemNamen() {
        frischeApp()
        val einst = Einstellungen.hole(app)
        einst.aendere(einst.werte.value.copy(name = "Erna", morgenZeit = jetzt.toLocalTime().truncatedTo(ChronoUnit.MINUTES)))
        einst.letzterStand = millis(jetzt.minusMinutes(2))
        TerminSpeicher.hole(app).speichere(termin("Chor", jetzt.toLocalDate().minusDays(7), LocalTime.of(23, 59), Wiederholung.WOECHENTLICH))
        AlarmEmpfaenger().onReceive(app, Intent(AlarmPlaner.AKTION_ALARM))
        val morgen = AlarmInhalt.listeAusText(shadowOf(app).nextStartedService.getStringExtra("inhalte")).single()
        assertEquals(AlarmInhalt.Art.MORGEN, morgen.art)
        assertEquals("${Zeit.gruss(jetzt.toLocalTime())}, Erna. Heute ist ${Zeit.datumGesprochen(jetzt.toLocalDate())}. " +
            "Heute ist ein Termin. Um 23 Uhr 59: Chor.", morgen.sprechtext)

        // Without appointments and with that setting off, the morning stays silent.
        TerminSpeicher.hole(app).loesche("Chor")
        einst.aendere(einst.werte.value.copy(morgenOhneTermine = false))
        einst.letzterStand = millis(jetzt.minusMinutes(2))
        AlarmEmpfaenger().onReceive(app, Intent(AlarmPlaner.AKTION_ALARM))
        assertNull(shadowOf(app).peekNextStartedService())
        assertFalse(wecker.scheduledAlarms.isEmpty())
    }
}
