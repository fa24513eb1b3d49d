package expo.modules.alarmkit

import android.content.Context
import android.content.Intent
import app.evronex.ReminderNotifications

/** One alarm per gentle-wave time, each playing the gentle-wave sound through AlarmReceiver. */
object AlarmScheduler {
  private const val PREFS = "twnkle.alarmScheduler"

  private fun operation(context: Context, index: Int) = ReminderNotifications.broadcastPendingIntent(
    context,
    Intent(context, AlarmReceiver::class.java).setAction(AlarmReceiver.ACTION_WAVE).setData(android.net.Uri.parse("wave:$index")),
    index,
  )

  /** Replaces the scheduled waves with one alarm at each of [times] (epoch milliseconds). */
  fun scheduleAlarm(context: Context, times: List<Double>) {
    cancelAlarm(context)
    times.forEachIndexed { i, at -> AlarmReceiver.setAlarm(context, at.toLong(), operation(context, i)) }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("count", times.size).apply()
  }

  fun cancelAlarm(context: Context) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    repeat(prefs.getInt("count", 0)) { AlarmReceiver.cancel(context, operation(context, it)) }
    prefs.edit().remove("count").apply()
  }
}
