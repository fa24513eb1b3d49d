/*
 * Keeps one low-importance "next reminder" notification in step with a plan snapshot that is saved
 * as JSON in shared preferences. applyPlan saves the snapshot and clears the old alarm and
 * notification when the plan key changes. It then either sets a wake-up alarm for the start time
 * or posts the countdown notification at once. rearm and postPendingPlan work from the saved plan
 * alone, and markDismissed records a key whose notification should stay hidden. The postedKey and
 * dismissedKey entries let later calls tell an update of a showing notification from a new one.
 * Request code 20050 serves as the alarm's request code, the notification id and the open intent's
 * request code.
 */
package app.evronex

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import expo.modules.alarmkit.AlarmReceiver
import org.json.JSONObject

object NextReminderScheduler {
  private const val PREFS_NAME = "twnkle.nextReminder"

  private const val KEY_PLAN = "plan"
  private const val KEY_POSTED_KEY = "postedKey"
  private const val KEY_DISMISSED_KEY = "dismissedKey"

  private fun prefs(context: Context) =
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  /**
   * Re-registers "twnkle.next" on every post, so a changed channelName from the plan replaces the
   * shown channel name. A channel created here for the first time starts at IMPORTANCE_LOW with no
   * badge and private lock-screen visibility.
   */
  private fun createChannel(context: Context, name: String) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val existing = manager.getNotificationChannel("twnkle.next")
    // keep the importance an existing channel already has
    val channel =
        NotificationChannel(
            "twnkle.next",
            name,
            existing?.importance ?: NotificationManager.IMPORTANCE_LOW,
        )
    channel.setShowBadge(false)
    channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
    manager.createNotificationChannel(channel)
  }

  /**
   * Builds the same component, action and request code (20050) on every call. That lets the
   * PendingIntent used in cancel match the one used to schedule, and a new schedule replaces the
   * earlier alarm instead of adding a second one.
   */
  private fun alarmPendingIntent(context: Context): PendingIntent {
    val intent = Intent(context, AlarmReceiver::class.java).apply {
      action = "expo.modules.alarmkit.NEXT_REMINDER_FIRE"
    }
    return ReminderNotifications.broadcastPendingIntent(
        context,
        intent,
        20050,
    )
  }

  /**
   * Tries an exact alarm first. If the platform refuses exact alarms with a SecurityException, the
   * inexact while-idle alarm is used instead, and the system may deliver it somewhat after the
   * start time.
   */
  private fun scheduleAlarm(context: Context, time: Long) {
    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    try {
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, alarmPendingIntent(context))
    } catch (_: SecurityException) {
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, alarmPendingIntent(context))
    }
  }

  /**
   * Returns a status string: "ended", "dismissed", "disabled", "kept", "started" or "updated". The
   * snapshot must carry key, startAt and dueAt, or a JSONException is thrown. The times are read
   * as doubles, so JavaScript-style numbers such as 5000.0 are accepted and truncated to millis.
   */
  fun applyPlan(context: Context, snapshot: Map<String, Any?>?): String {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val p = prefs(context)

    // A null snapshot also clears dismissedKey, so a later plan that reuses a dismissed key is
    // shown again.
    if (snapshot == null) {
      alarmManager.cancel(alarmPendingIntent(context))
      notificationManager.cancel(20050)
      p.edit().remove(KEY_PLAN).remove(KEY_POSTED_KEY).remove(KEY_DISMISSED_KEY).apply()
      return "ended"
    }

    val plan = JSONObject(snapshot)
    val key = plan.getString("key")
    val startAt = plan.getDouble("startAt").toLong()
    val dueAt = plan.getDouble("dueAt").toLong()

    val current = p.getString(KEY_PLAN, null)
    val previous = current?.let { JSONObject(it) }
    // With no saved plan, previous is null and sameKey is false, so the first plan is handled as a
    // new key.
    val sameKey = previous?.optString("key") == key

    // The plan is saved before the early returns below, so rearm and postPendingPlan see the
    // newest plan even when this call shows nothing.
    p.edit().putString(KEY_PLAN, plan.toString()).apply()

    if (!sameKey) {
      // a different task's reminder — drop the old one before re-evaluating
      alarmManager.cancel(alarmPendingIntent(context))
      notificationManager.cancel(20050)
      p.edit().remove(KEY_POSTED_KEY).apply()
    }

    // The dismissed key survives updates of the same key. Only a null snapshot or another
    // markDismissed call changes it.
    if (p.getString(KEY_DISMISSED_KEY, null) == key) return "dismissed"
    if (!areNotificationsEnabled(context)) return "disabled"

    val now = System.currentTimeMillis()
    // Once the due time has passed, nothing is posted or scheduled. A notification that is already
    // showing stays until its setTimeoutAfter expiry.
    if (dueAt <= now) return "kept"

    // Example: now=1000, startAt=5000, dueAt=9000 sets an alarm for 5000. With startAt=500
    // instead, the notification is posted now.
    return if (startAt > now) {
      // A notification already showing for this key counts down to the old start time.
      if (p.getString(KEY_POSTED_KEY, null) == key) {
        notificationManager.cancel(20050)
        p.edit().remove(KEY_POSTED_KEY).apply()
      }
      scheduleAlarm(context, startAt)
      if (sameKey) "kept" else "started"
    } else {
      // Read before postNotification, because that call writes postedKey.
      val wasShowing = p.getString(KEY_POSTED_KEY, null) == key
      postNotification(context, plan)
      if (wasShowing) "updated" else "started"
    }
  }

  /**
   * Rebuilds the pending alarm or the notification from the saved plan alone. It does nothing when
   * no plan is saved or the due time has passed. Parse errors, and errors thrown from
   * postPendingPlan, are logged rather than thrown.
   */
  fun rearm(context: Context) {
    val p = prefs(context)
    val planJson = p.getString(KEY_PLAN, null) ?: return
    try {
      val plan = JSONObject(planJson)
      val startAt = plan.getDouble("startAt").toLong()
      val dueAt = plan.getDouble("dueAt").toLong()
      val now = System.currentTimeMillis()
      if (dueAt <= now) return
      if (startAt > now) {
        scheduleAlarm(context, startAt)
      } else {
        postPendingPlan(context)
      }
    } catch (e: Exception) {
      Log.w("Twnkle.next", "rearm failed: ${e.message}")
    }
  }

  /**
   * Posts the saved plan unless it was dismissed, is past due or notifications are off. It does
   * not check startAt, so a call before the start posts with 0% progress. Unlike rearm, it throws
   * on a malformed saved plan.
   */
  fun postPendingPlan(context: Context) {
    val p = prefs(context)
    val planJson = p.getString(KEY_PLAN, null) ?: return
    val plan = JSONObject(planJson)
    if (p.getString(KEY_DISMISSED_KEY, null) == plan.getString("key")) return
    if (plan.getDouble("dueAt").toLong() <= System.currentTimeMillis()) return
    if (!areNotificationsEnabled(context)) return
    postNotification(context, plan)
  }

  /**
   * A null key is ignored. Removing postedKey means a later same-key applyPlan reports "started"
   * rather than "updated".
   */
  fun markDismissed(context: Context, key: String?) {
    if (key == null) return
    prefs(context).edit().putString(KEY_DISMISSED_KEY, key).remove(KEY_POSTED_KEY).apply()
  }

  fun areNotificationsEnabled(context: Context): Boolean =
      NotificationManagerCompat.from(context).areNotificationsEnabled()

  /**
   * Requires key, occId, startAt, dueAt, headline, lockedText, title and dueLabel in the plan;
   * only channelName has a default.
   */
  private fun postNotification(context: Context, plan: JSONObject) {
    val key = plan.getString("key")
    val occId = plan.getString("occId")
    val startAt = plan.getDouble("startAt").toLong()
    val dueAt = plan.getDouble("dueAt").toLong()
    val channelName = plan.optString("channelName", "Next reminder")

    createChannel(context, channelName)

    val now = System.currentTimeMillis()
    // The floor of 1 avoids division by zero when dueAt is not after startAt. Example: startAt=0,
    // dueAt=10000, now=2500 gives 25%. Before the start it shows 0%, and after the due time 100%.
    val total = (dueAt - startAt).coerceAtLeast(1L)
    val percent =
        ((now - startAt).coerceIn(0L, total) * 100 / total).toInt()

    val openIntent =
        Intent(Intent.ACTION_VIEW, Uri.parse("com.example.reminders://next?occ=${Uri.encode(occId)}"))
            .apply {
              setClassName(context.packageName, "${context.packageName}.MainActivity")
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
    // Request code 20050 with FLAG_UPDATE_CURRENT makes each repost refresh the same open intent
    // with the current occId link.
    val openPending =
        PendingIntent.getActivity(
            context,
            20050,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    // Carries the plan key on a delete broadcast, so the key of the swiped-away notification
    // reaches AlarmReceiver.
    val dismissIntent =
        Intent(context, AlarmReceiver::class.java).apply {
          action = "expo.modules.alarmkit.NEXT_REMINDER_DISMISSED"
          putExtra("key", key)
        }
    val dismissPending =
        ReminderNotifications.broadcastPendingIntent(
            context,
            dismissIntent,
            20051,
        )

    // A local factory, so the public and private versions share one countdown to dueAt (setWhen
    // plus a counting-down chronometer) and the same progress bar.
    fun builder(): NotificationCompat.Builder =
        NotificationCompat.Builder(context, "twnkle.next")
            .setSmallIcon(ReminderNotifications.notificationIcon(context))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(true)
            .setWhen(dueAt)
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .setProgress(100, percent, false)

    // Private at the lock screen; the public version shows only the headline and
    // the locked text instead of the task details.
    val publicVersion =
        builder()
            .setContentTitle(plan.getString("headline"))
            .setContentText(plan.getString("lockedText"))
            .build()

    // setTimeoutAfter removes the notification at dueAt. The floor of 1 keeps the timeout positive
    // if dueAt has just passed.
    val notification: Notification =
        builder()
            .setContentTitle(plan.getString("title"))
            .setContentText("${plan.getString("headline")} · ${plan.getString("dueLabel")}")
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setContentIntent(openPending)
            .setDeleteIntent(dismissPending)
            .setTimeoutAfter((dueAt - now).coerceAtLeast(1L))
            .build()

    // postedKey is recorded only after notify succeeds. A SecurityException, such as a denied
    // notification permission, leaves it unchanged and is only logged.
    try {
      NotificationManagerCompat.from(context)
          .notify(20050, notification)
      prefs(context).edit().putString(KEY_POSTED_KEY, key).apply()
    } catch (e: SecurityException) {
      Log.w("Twnkle.next", "post failed: ${e.message}")
    }
  }
}
