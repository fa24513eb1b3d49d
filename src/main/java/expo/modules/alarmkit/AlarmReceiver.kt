package expo.modules.alarmkit

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.evronex.Alarm
import app.evronex.EvroNex
import app.evronex.GentleAlarmEntry
import app.evronex.GentleResponse
import app.evronex.NextReminderScheduler
import app.evronex.ReminderNotifications

/**
 * Schedules strong alarms and gentle waves with AlarmManager and takes every broadcast the
 * alarm code addresses to it: fire times, the notification and alarm-screen buttons, the
 * next-reminder plan, boot and Do Not Disturb changes.
 */
class AlarmReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    val store = EvroNex(context)
    when (intent.action) {
      ACTION_STRONG_FIRE -> {
        val alarm = store.findStrong(intent.getStringExtra("alarmId") ?: return) ?: return
        store.upsertStrong(alarm.copy(state = "alerting"))
        AlarmRingService.start(context, alarm.id)
      }
      "expo.modules.alarmkit.STRONG_STOP" -> {
        val id = intent.getStringExtra("alarmId") ?: return
        AlarmRingService.stopRinging(context, id)
        if (store.findStrong(id) != null) store.logAction(id, "stop")
        // Stopping one alarm of a chain removes the rest of the chain too.
        val ids = listOf(id) + store.getAlarmChain(id)
        ids.forEach { cancelAlarm(context, it) }
        store.removeStrong(ids)
        store.removeAlarmChains(ids)
      }
      "expo.modules.alarmkit.STRONG_SNOOZE" -> {
        val id = intent.getStringExtra("alarmId") ?: return
        AlarmRingService.stopRinging(context, id)
        val alarm = store.findStrong(id) ?: return
        store.logAction(id, "snooze")
        val snoozed = alarm.copy(fireAt = snoozeTime(alarm, System.currentTimeMillis()), state = "scheduled")
        store.upsertStrong(snoozed)
        scheduleAlarm(context, snoozed)
      }
      ACTION_GENTLE_FIRE -> {
        val wave = store.findGentle(intent.getStringExtra("waveId") ?: return) ?: return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(notificationTag(wave), GENTLE_NOTIFICATION_ID, ReminderNotifications.buildWaveNotification(context, wave))
        store.markGentleFired(wave.id)
        // Do Not Disturb silences the wave unless its channel may bypass it; a digest counts for no task.
        val channel = nm.getNotificationChannel(ReminderNotifications.soundChannelId(context))
        if (nm.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL && channel?.canBypassDnd() != true &&
          ReminderNotifications.effectiveCount(wave.occId, 1) > 0
        ) {
          store.addDndSilenced(wave.occId, System.currentTimeMillis())
          watchDndEnd(context.applicationContext)
        }
      }
      NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED -> {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) return
        val count = store.markDndNotified()
        if (count > 0) nm.notify(DUE_COUNT_TAG, GENTLE_NOTIFICATION_ID, ReminderNotifications.dueCountNotification(context, count))
      }
      "expo.modules.alarmkit.GENTLE_RESPONSE" -> {
        val waveId = intent.getStringExtra("waveId") ?: return
        val action = intent.getStringExtra("action") ?: return
        val response = GentleResponse(intent.getStringExtra("occId") ?: "", action, "$waveId:$action", System.currentTimeMillis())
        store.addGentleResponse(response)
        AlarmKitModule.sendGentleResponse(response)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(waveId, GENTLE_NOTIFICATION_ID)
      }
      "expo.modules.alarmkit.NEXT_REMINDER_FIRE" -> NextReminderScheduler.postPendingPlan(context)
      "expo.modules.alarmkit.NEXT_REMINDER_DISMISSED" -> NextReminderScheduler.markDismissed(context, intent.getStringExtra("key"))
      ACTION_WAVE -> GentleWaveSoundPlayer.play(context)
      ACTION_MISSED -> NotificationHelper().postMissedNotification(
        context,
        intent.getStringExtra("title") ?: "",
        intent.getStringExtra("body") ?: "",
        intent.getStringExtra("reason") ?: "",
      )
      Intent.ACTION_BOOT_COMPLETED -> {
        val now = System.currentTimeMillis()
        store.getStrong().filter { !isExpired(it, now) }.forEach { scheduleAlarm(context, it) }
        store.getGentle().filter { !it.fired }.forEach { scheduleGentle(context, it) }
        NextReminderScheduler.rearm(context)
      }
    }
  }

  companion object {
    const val ACTION_STRONG_FIRE = "expo.modules.alarmkit.STRONG_FIRE"
    const val ACTION_GENTLE_FIRE = "expo.modules.alarmkit.GENTLE_FIRE"
    const val ACTION_WAVE = "expo.modules.alarmkit.WAVE"
    const val ACTION_MISSED = "expo.modules.alarmkit.MISSED_NOTIFICATION"
    const val GENTLE_NOTIFICATION_ID = 20060
    private const val DUE_COUNT_TAG = "twnkle:focus"

    private var dndWatched: Context? = null

    /**
     * The system sends ACTION_INTERRUPTION_FILTER_CHANGED only to receivers registered at runtime:
     * one is registered, once a process, when a wave is silenced, and hands the change on. It is not
     * an AlarmReceiver, so that no test runtime hands it broadcasts addressed to AlarmReceiver.
     */
    private fun watchDndEnd(app: Context) {
      if (dndWatched === app) return
      dndWatched = app
      val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = AlarmReceiver().onReceive(context, intent)
      }
      app.registerReceiver(receiver, IntentFilter(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED))
    }

    /** A scheduled alarm that did not ring within this time after fireAt is expired. */
    const val EXPIRY_MS = 60 * 60 * 1000L

    fun isExpired(alarm: Alarm, now: Long): Boolean = alarm.state != "alerting" && now - alarm.fireAt > EXPIRY_MS

    /** A snoozed alarm rings again snoozeMinutes after the press. */
    fun snoozeTime(alarm: Alarm, now: Long): Long = now + alarm.snoozeMinutes * 60_000L

    /** Digest waves share one notification for their occurrence; other waves have one each. */
    fun notificationTag(wave: GentleAlarmEntry): String =
      if (ReminderNotifications.isDigestOccId(wave.occId)) wave.occId else wave.id

    private fun pendingIntent(context: Context, action: String, extra: String, id: String): PendingIntent =
      ReminderNotifications.broadcastPendingIntent(
        context,
        Intent(context, AlarmReceiver::class.java).setAction(action).putExtra(extra, id),
        ReminderNotifications.alarmRequestCode(id),
      )

    /** Exact when allowed; without the exact-alarm grant the inexact call still wakes the device. */
    fun setAlarm(context: Context, time: Long, operation: PendingIntent) {
      val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      try {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation)
      } catch (_: SecurityException) {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation)
      }
    }

    fun cancel(context: Context, operation: PendingIntent) =
      (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(operation)

    fun scheduleAlarm(context: Context, alarm: Alarm) =
      setAlarm(context, alarm.fireAt, pendingIntent(context, ACTION_STRONG_FIRE, "alarmId", alarm.id))

    fun cancelAlarm(context: Context, id: String) = cancel(context, pendingIntent(context, ACTION_STRONG_FIRE, "alarmId", id))

    fun scheduleGentle(context: Context, entry: GentleAlarmEntry) =
      setAlarm(context, entry.at, pendingIntent(context, ACTION_GENTLE_FIRE, "waveId", entry.id))

    fun cancelGentle(context: Context, ids: List<String>) {
      val store = EvroNex(context)
      val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      for (id in ids) {
        cancel(context, pendingIntent(context, ACTION_GENTLE_FIRE, "waveId", id))
        nm.cancel(store.findGentle(id)?.let { notificationTag(it) } ?: id, GENTLE_NOTIFICATION_ID)
      }
      store.removeGentle(ids)
    }

    /** Removes the stored alarms that expired, with their system alarms. */
    fun dismissAlarms(context: Context, reason: String) {
      val store = EvroNex(context)
      val expired = store.getStrong().filter { isExpired(it, System.currentTimeMillis()) }.map { it.id }
      expired.forEach { cancelAlarm(context, it) }
      if (expired.isNotEmpty()) store.removeStrong(expired)
      android.util.Log.i("Twnkle.alarm", "dismissed ${expired.size} expired alarms ($reason)")
    }
  }
}
