/*
 * Receives the alarm that Reminders.scheduleAll sets for a reminder, posts its notification and
 * arms the next day's alarm, since only the next single occurrence is ever set.
 */
package xyz.solvolia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        intent.getStringExtra("id")?.let { Reminders.fire(ctx, it) }
        Reminders.scheduleAll(ctx)
    }
}
