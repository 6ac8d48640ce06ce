/*
 * Keeps a JSON list of daily reminders in private shared preferences, turns each enabled one into
 * a wake-up alarm, and posts a notification for it when fire is called with its id. save stores
 * the list and reschedules everything right away. Alarms, tap intents and notifications are all
 * keyed by id.hashCode(), so scheduling, cancelling and posting stay matched only while every path
 * derives request codes the same way. A separate "done" record, replaced by setDone, stops a
 * reminder for the rest of its recorded date.
 */
package xyz.solvolia.app

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local reminders. Chosen times are scheduled with AlarmManager and delivered
 * through a local notification channel. Tapping a notification opens MainActivity
 * with the reminder id in the "open" intent extra.
 */
internal object Reminders {
    data class Item(val id: String, val on: Boolean, val hour: Int, val minute: Int, val title: String, val text: String)

    const val CHANNEL = "reminders"
    private const val PREFS = "kt_reminders"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun raw(ctx: Context): String = prefs(ctx).getString("list", "") ?: ""

    /** Parse the reminders JSON ([{id,t:"HH:MM",on,title,text},…]). Safe against junk. */
    fun load(ctx: Context): List<Item> {
        val s = raw(ctx)
        if (s.isBlank()) return emptyList()
        return try {
            val a = JSONArray(s)
            (0 until a.length()).mapNotNull { i ->
                val o = a.getJSONObject(i)
                val parts = o.optString("t", "").split(":")
                val h = parts.getOrNull(0)?.toIntOrNull(); val m = parts.getOrNull(1)?.toIntOrNull()
                // A "t" of "07:30" gives 7 and 30, while "7" alone leaves the minute null and
                // drops the entry. Out-of-range values are clamped, so "25:70" becomes 23:59, and
                // entries with a blank id are filtered out afterwards.
                if (h == null || m == null) null
                else Item(o.optString("id"), o.optBoolean("on"), h.coerceIn(0, 23), m.coerceIn(0, 59),
                    o.optString("title"), o.optString("text"))
            }.filter { it.id.isNotBlank() }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * The string is stored without checks. If it fails to parse, load returns an empty list, so
     * scheduleAll then only cancels the default slots.
     */
    fun save(ctx: Context, json: String) { prefs(ctx).edit().putString("list", json).apply(); scheduleAll(ctx) }

    /** Store which reminders are marked done for a date, so they don't fire again that day. */
    fun setDone(ctx: Context, json: String) { prefs(ctx).edit().putString("done", json).apply() }

    /**
     * A done flag counts only while the record's "date" equals today's LocalDate in ISO form, so
     * yesterday's record is ignored without being cleared. Unreadable JSON counts as not done.
     */
    private fun isDone(ctx: Context, id: String): Boolean = try {
        val o = JSONObject(prefs(ctx).getString("done", "{}") ?: "{}")
        o.optString("date") == java.time.LocalDate.now().toString() && o.optBoolean(id, false)
    } catch (_: Exception) { false }

    /**
     * The same id always gives the same request code and extra, and FLAG_UPDATE_CURRENT reuses the
     * matching PendingIntent. This is what lets cancel in scheduleAll reach an alarm set earlier.
     */
    private fun pending(ctx: Context, id: String): PendingIntent = PendingIntent.getBroadcast(
        ctx, id.hashCode(),
        Intent(ctx, ReminderReceiver::class.java).putExtra("id", id),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun nextTime(hour: Int, minute: Int): Long {
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, hour); c.set(Calendar.MINUTE, minute)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        // At 08:00:10, a target of 08:00 is already past and moves to tomorrow. The 30-second
        // margin also pushes forward any time less than half a minute away.
        if (c.timeInMillis <= System.currentTimeMillis() + 30_000) c.add(Calendar.DAY_OF_YEAR, 1)
        return c.timeInMillis
    }

    /** (Re)schedule every enabled reminder at its next local-time occurrence. */
    fun scheduleAll(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // Cancel known slots (defaults + any user-added) so disabled ones lose their alarm.
        val known = listOf("weight", "ketone", "feel", "water") + load(ctx).map { it.id }
        // A slot is cancelled only if its id is one of the four defaults or is still in the stored
        // list. That way a reminder switched off in the list loses its pending alarm.
        known.distinct().forEach { am.cancel(pending(ctx, it)) }
        load(ctx).filter { it.on }.forEach {
            // Only the next single occurrence is set for each reminder. A following day needs
            // scheduleAll to run again.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime(it.hour, it.minute), pending(ctx, it.id))
        }
    }

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only once, and later calls never change an existing channel's
        // settings.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Reminders", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = "Daily reminders to log your weight, ketones, water and how you feel" }
            )
        }
    }

    /** True when we may post (permission + app-level notifications on). */
    fun allowed(ctx: Context): Boolean {
        // Below API 33 there is no runtime permission to ask for, so only the app-level
        // notifications switch decides.
        val permOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        return permOk && NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }

    /** Post the notification for [id], unless it was logged today (or notifications are off). */
    fun fire(ctx: Context, id: String) {
        // The list is read again here, so a reminder switched off or removed after its alarm was
        // set posts nothing.
        val item = load(ctx).firstOrNull { it.id == id && it.on } ?: return
        if (isDone(ctx, id) || !allowed(ctx)) return
        ensureChannel(ctx)
        // The flags bring an existing MainActivity to the front instead of stacking a copy. The
        // "open" extra then arrives as a new intent.
        val open = PendingIntent.getActivity(
            ctx, id.hashCode(),
            Intent(ctx, MainActivity::class.java).putExtra("open", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_k).setColor(0xFF00CED1.toInt())
            .setContentTitle(item.title.ifBlank { "Ketosis Tracker" }).setContentText(item.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(item.text))
            .setContentIntent(open).setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_REMINDER)
            .build()
        // Reusing the hash as the notification id replaces any earlier notification for the same
        // reminder.
        NotificationManagerCompat.from(ctx).notify(id.hashCode(), n)
    }
}
