/*
 * Builds the list of setup checks that reminders depend on: speech service, notifications,
 * full-screen display, overlay, battery exemption, exact alarms and do-not-disturb access. Each
 * check records its state as it was when pruefe ran, whether it is required, and a lambda that
 * opens the matching system screen for an Activity. Callers therefore need to call pruefe again
 * after the user returns from settings to see any change. fehltWichtiges reduces the list to a
 * single flag. Every lambda goes through oeffne, which falls back to the app details screen.
 */
package de.cyvavel.hrdkalender.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import de.cyvavel.hrdkalender.alarm.AlarmPlaner
import de.cyvavel.hrdkalender.core.Protokoll

/**
 * Prüft, ob alle Erlaubnisse und Dienste vorhanden sind, die die Erinnerung braucht, und
 * bietet zu jedem Punkt den Sprung in die passende Einstellung an.
 */
object Einrichtung {
    /**
     * Log tag passed to every Protokoll call in this object.
     */
    private const val M = "Einrichtung"

    /** Ob die Nachfrage nach der Benachrichtigungserlaubnis schon gestellt wurde. */
    private var benachrichtigungGefragt = false

    /** Alle Pruefpunkte; die als wichtig markierten muessen erfuellt sein, der Rest ist
     *  nur empfohlen. */
    fun pruefe(ctx: Context): List<Pruefpunkt> {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Several settings intents receive this "package:<name>" URI so they open directly on this
        // app's page.
        val paket = Uri.parse("package:${ctx.packageName}")
        val punkte = mutableListOf<Pruefpunkt>()

        // Ein Sprachdienst gilt als vorhanden, sobald irgendein TTS-Dienst installiert ist.
        val stimmePakete = ctx.packageManager
            .queryIntentServices(Intent("android.intent.action.TTS_SERVICE"), 0)
        // Only checks that at least one TTS service is installed; whether a German voice exists is
        // left to the test the text asks the user to run.
        val stimmeOk = stimmePakete.isNotEmpty()
        punkte += Pruefpunkt(
            "Sprachdienst aktiviert",
            "Vorlesen braucht einen aktiven Sprachdienst. Die deutsche Stimme bitte mit der Probe prüfen.",
            stimmeOk,
            true,
        ) { a -> oeffne(a, Intent("com.android.settings.TTS_SETTINGS")) }

        // The state comes from areNotificationsEnabled. The action asks for POST_NOTIFICATIONS
        // once (Android 13 and later, while not granted); on every other path it opens the app
        // notification settings.
        punkte += Pruefpunkt(
            "Benachrichtigungen",
            "Ohne diese Erlaubnis erscheint keine Erinnerung.",
            NotificationManagerCompat.from(ctx).areNotificationsEnabled(),
            true,
        ) { a ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ActivityCompat.checkSelfPermission(a, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED &&
                !benachrichtigungGefragt
            ) {
                // The flag is set before the request, so a second tap opens settings instead of
                // asking again. It lives in the object and is reset only when the process
                // restarts; request code 1 is not evaluated here.
                benachrichtigungGefragt = true
                ActivityCompat.requestPermissions(
                    a, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1
                )
            } else {
                // Schon einmal gefragt: direkt zu den App-Benachrichtigungen.
                oeffne(
                    a,
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, a.packageName)
                )
            }
        }

        // canUseFullScreenIntent exists only from Android 14. Below that this check is left out
        // entirely, so the list has fewer entries on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            punkte += Pruefpunkt(
                "Vollbild-Erinnerung",
                "Die Erinnerung füllt den ganzen Bildschirm, auch bei gesperrtem Handy.",
                nm.canUseFullScreenIntent(),
                true,
            ) { a ->
                oeffne(a, Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, paket))
            }
        }

        punkte += Pruefpunkt(
            "Über anderen Apps anzeigen",
            "Die Erinnerung legt sich über alles, bis sie bestätigt ist.",
            Settings.canDrawOverlays(ctx),
            true,
        ) { a -> oeffne(a, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, paket)) }

        val pm = ctx.getSystemService(PowerManager::class.java)
        punkte += Pruefpunkt(
            "Akku-Sparen ausgenommen",
            "Das Handy darf die App nicht schlafen legen.",
            pm.isIgnoringBatteryOptimizations(ctx.packageName),
            true,
        ) { a ->
            oeffne(a, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, paket))
        }

        // Exact-alarm permission applies from Android 12; on older versions the check is omitted
        // rather than reported as satisfied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            punkte += Pruefpunkt(
                "Genaue Wecker",
                "Die Erinnerung kommt auf die Minute genau.",
                AlarmPlaner.exaktErlaubt(ctx),
                true,
            ) { a ->
                oeffne(a, Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, paket))
            }
        }

        // Nur empfohlen: "Nicht stören" darf den Ton nicht unterdrücken.
        punkte += Pruefpunkt(
            "Nicht stören umgehen",
            "Empfohlen: Der Ton kommt auch, wenn das Handy ganz lautlos gestellt ist.",
            nm.isNotificationPolicyAccessGranted,
            false,
        ) { a -> oeffne(a, Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)) }

        // The list keeps the order of the checks above; the recommended do-not-disturb entry
        // always comes last.
        return punkte
    }

    /**
     * Only required checks count: if do-not-disturb access is the only thing missing, the result
     * is false. Any exception while checking makes the result true, so a failed check is treated
     * as missing.
     */
    fun fehltWichtiges(ctx: Context): Boolean = try {
        pruefe(ctx).any { it.wichtig && !it.ok }
    } catch (e: Exception) {
        // Kann nicht geprüft werden, gilt etwas als fehlend.
        Protokoll.e(M, "Pruefung fehlgeschlagen", e)
        true
    }

    /**
     * Starts the given settings screen. If that fails, for example because a device has no such
     * screen, it tries the general app details page instead.
     */
    private fun oeffne(a: Activity, intent: Intent) {
        try {
            a.startActivity(intent)
        } catch (e: Exception) {
            Protokoll.w(M, "Einstellung nicht direkt erreichbar: ${intent.action}", e)
            try {
                // Notloesung: die allgemeinen App-Einstellungen.
                a.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${a.packageName}")
                    )
                )
            } catch (e2: Exception) {
                // If the fallback also fails, the error is only logged and the tap has no visible
                // effect.
                Protokoll.e(M, "App-Einstellungen nicht erreichbar", e2)
            }
        }
    }
}
