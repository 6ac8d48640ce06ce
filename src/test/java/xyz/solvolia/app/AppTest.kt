/*
 * Robolectric tests that drive Reminders directly, through MainActivity's Bridge, and through
 * alarms and notification taps, then check the alarms, notifications and loaded URLs that result.
 * The helper properties read the shadowed system services afresh on each access, so every
 * assertion sees the state after the calls before it. Posting is only expected once a test has
 * granted POST_NOTIFICATIONS.
 */
package xyz.solvolia.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.webkit.WebView
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val am = ctx.getSystemService(AlarmManager::class.java)!!
    /**
     * Maps each scheduled alarm's "id" extra to its trigger time, so two alarms with the same id
     * would collapse into one key.
     */
    private val alarms get() = shadowOf(am).scheduledAlarms
        .associate { shadowOf(it.operation).savedIntent.getStringExtra("id") to it.triggerAtMs }
    private val notifications get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Renders each notification as "title/text" so a test can compare them as plain strings.
     */
    private val posted get() = notifications
        .map { "${it.extras.getString(Notification.EXTRA_TITLE)}/${it.extras.getString(Notification.EXTRA_TEXT)}" }
    private val site = ctx.getString(R.string.site_url)
    private val list = """[{"id":"feel","t":"20:00","on":true,"text":"How do you feel?"}]"""

    /**
     * %tR formats epoch milliseconds as 24-hour HH:MM in the default zone, dropping the seconds.
     */
    private fun hhmm(ms: Long) = String.format("%tR", ms)
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun web(a: MainActivity) = shadowOf(shadowOf(a).contentView as WebView)

    @Test fun saveArmsEachEnabledReminderAtItsNextTime() {
        val now = System.currentTimeMillis()
        Reminders.save(ctx, """[{"id":"past","t":"${hhmm(now - 60_000)}","on":true},
            {"id":"soon","t":"${hhmm(now + 120_000)}","on":true},{"id":"off","t":"08:00","on":false}]""")
        assertEquals(setOf("past", "soon"), alarms.keys)
        // "past" names the minute that began between 120 s and 60 s ago, so its next occurrence is
        // tomorrow: 86,400,000 ms on from that minute, which lies 86,280,000 to 86,340,000 ms
        // after now.
        assertTrue(alarms["past"]!! - now in (86_400_000 - 120_000)..(86_400_000 - 60_000))
        // "soon" names the minute that began 60 to 120 s from now, so it is armed for today.
        assertTrue(alarms["soon"]!! - now in 60_000..120_000)

        // Saving again with "past" turned off is expected to cancel its earlier alarm.
        Reminders.save(ctx, """[{"id":"past","t":"07:00","on":false},{"id":"soon","t":"07:00","on":true}]""")
        assertEquals(setOf("soon"), alarms.keys)
    }

    @Test fun loadClampsTimesAndDropsUnreadableEntries() {
        Reminders.save(ctx, """[{"id":"a","t":"25:70","on":true},{"id":"b","t":"7","on":true},{"id":"","t":"07:00"}]""")
        // The out-of-range "25:70" is expected to clamp to 23:59, while "7" and the empty id are
        // expected to be dropped.
        assertEquals(listOf(Reminders.Item("a", true, 23, 59, "", "")), Reminders.load(ctx))
        Reminders.save(ctx, "not json")
        assertEquals(emptyList<Reminders.Item>(), Reminders.load(ctx))
    }

    @Test fun firePostsAnEnabledReminderWithThePermission() {
        Reminders.save(ctx, """[{"id":"w","t":"07:00","on":true,"title":"Weigh in","text":"Log your weight"},
            {"id":"k","t":"07:00","on":true,"text":"Log ketones"},{"id":"f","t":"07:00","on":false}]""")
        Reminders.fire(ctx, "w")
        // Without the permission, nothing is expected to be posted.
        assertEquals(emptyList<String>(), posted)

        shadowOf(ctx).grantPermissions(POST_NOTIFICATIONS)
        // A done mark for yesterday is not expected to hold back today's reminder. "k" has no
        // title and is expected to get "Ketosis Tracker", and the disabled "f" is expected to post
        // nothing.
        Reminders.setDone(ctx, """{"date":"${LocalDate.now().minusDays(1)}","w":true}""")
        Reminders.fire(ctx, "w"); Reminders.fire(ctx, "k"); Reminders.fire(ctx, "f")
        assertEquals(setOf("Weigh in/Log your weight", "Ketosis Tracker/Log ketones"), posted.toSet())
    }

    @Test fun alarmPostsTheReminderAndArmsItAgain() {
        shadowOf(ctx).grantPermissions(POST_NOTIFICATIONS)
        Reminders.save(ctx, list)
        val alarm = shadowOf(am).scheduledAlarms.single().operation!!
        am.cancel(alarm) // the system drops an alarm once it fires
        alarm.send()
        // The broadcast runs ReminderReceiver only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Ketosis Tracker/How do you feel?"), posted)
        assertEquals(setOf("feel"), alarms.keys)
    }

    @Test fun startLoadsThePageAsksForNotificationsAndArmsAlarmsAgain() {
        Reminders.save(ctx, list)
        am.cancel(shadowOf(am).scheduledAlarms.single().operation!!) // as a restart does
        val a = start().get()
        assertEquals(site, web(a).lastLoadedUrl)
        // No grant is made here, so creating the activity is expected to request the permission.
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(setOf("feel"), alarms.keys)
    }

    @Test fun bridgeSavesGivesBackAndMarksDoneForToday() {
        shadowOf(ctx).grantPermissions(POST_NOTIFICATIONS)
        val bridge = web(start().get()).getJavascriptInterface("Reminders") as MainActivity.Bridge
        bridge.save(list)
        assertEquals(list, bridge.raw())
        assertEquals(setOf("feel"), alarms.keys)
        // A done mark dated today is expected to stop the reminder from posting.
        bridge.setDone("""{"date":"${LocalDate.now()}","feel":true}""")
        Reminders.fire(ctx, "feel") // what its alarm does
        assertEquals(emptyList<String>(), posted)
    }

    @Test fun tappingANotificationOpensItsReminder() {
        shadowOf(ctx).grantPermissions(POST_NOTIFICATIONS)
        Reminders.save(ctx, list)
        Reminders.fire(ctx, "feel")
        notifications.single().contentIntent.send()
        val tap = shadowOf(ctx).nextStartedActivity

        // The tapped intent's "open" extra is expected to add "#feel", both on a fresh start and
        // through onNewIntent.
        assertEquals("$site#feel", web(Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()).lastLoadedUrl)
        val running = start()
        running.newIntent(tap)
        assertEquals("$site#feel", web(running.get()).lastLoadedUrl)
    }
}
