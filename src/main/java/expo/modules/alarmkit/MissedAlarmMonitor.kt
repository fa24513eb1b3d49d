package expo.modules.alarmkit

import android.content.Context

/** Remembers the last check that confirmed the phone will ring; the keep-installed reminder is due once it is old. */
object MissedAlarmMonitor {
  private const val PREFS = "twnkle.alarmCheck"

  /** How long a successful check holds. */
  const val PERIOD_MS = 7 * 24 * 60 * 60 * 1000L

  fun markCheckSuccess(context: Context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("lastSuccess", System.currentTimeMillis()).apply()
  }

  /** True when a check succeeded once but not within the last PERIOD_MS. */
  fun shouldShowReminderNotification(context: Context): Boolean {
    val last = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("lastSuccess", 0L)
    return last > 0 && System.currentTimeMillis() - last >= PERIOD_MS
  }
}
