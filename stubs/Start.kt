/*
 * Stand-in for what surrounds the app on a phone, run by the README's start command (no test):
 * the user, who allows notifications and taps the first; the web page, which calls the
 * "Reminders" interface with -Dreminders=FILE (and -Ddone=FILE); the clock, which fires each alarm.
 */
package xyz.solvolia.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.os.Looper
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val ctx = RuntimeEnvironment.getApplication()
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = shadowOf(shadowOf(app.get()).contentView as WebView)
        val asked = shadowOf(app.get()).lastRequestedPermission?.requestedPermissions.orEmpty()
        println("page: ${web.lastLoadedUrl}\nasked for POST_NOTIFICATIONS: ${POST_NOTIFICATIONS in asked}")
        shadowOf(ctx).grantPermissions(POST_NOTIFICATIONS)

        val page = web.getJavascriptInterface("Reminders") as MainActivity.Bridge
        page.save(File(System.getProperty("reminders")).readText())
        System.getProperty("done")?.let { page.setDone(File(it).readText()) }
        println("raw(): ${page.raw()}")
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms
        alarms.forEach { println("alarm: ${shadowOf(it.operation).savedIntent.getStringExtra("id")} at ${String.format("%tF %<tR", it.triggerAtMs)}") }

        alarms.forEach { it.operation!!.send() }
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        posted.forEach { println("notification: ${it.extras.getString(EXTRA_TITLE)}: ${it.extras.getString(EXTRA_TEXT)}") }

        posted.firstOrNull()?.contentIntent?.send()
        shadowOf(ctx).nextStartedActivity?.let { app.newIntent(it) }
        println("page after the tap: ${web.lastLoadedUrl}")
    }
}
