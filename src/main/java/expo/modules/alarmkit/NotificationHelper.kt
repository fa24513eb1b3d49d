/*
 * Schedules a notification as an AlarmReceiver broadcast that carries the title, body and reason,
 * and posts it under the reason as its tag when that broadcast arrives.
 */
package expo.modules.alarmkit

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.evronex.ReminderNotifications

/** A notification posted at a later time through AlarmReceiver, one per reason. */
class NotificationHelper {
  fun scheduleMissedNotification(context: Context, at: Long, title: String, body: String, reason: String) {
    val intent = Intent(context, AlarmReceiver::class.java).setAction(AlarmReceiver.ACTION_MISSED)
      .putExtra("title", title).putExtra("body", body).putExtra("reason", reason)
    // The request code is the reason's hash, so the same reason always maps to the same pending
    // broadcast.
    AlarmReceiver.setAlarm(context, at, ReminderNotifications.broadcastPendingIntent(context, intent, reason.hashCode()))
  }

  fun postMissedNotification(context: Context, title: String, body: String, reason: String) {
    // With the reason as tag and a fixed id of 1, a later post for the same reason replaces the
    // earlier one; tapping the notification opens the app and removes it.
    val notification = NotificationCompat.Builder(context, "twnkle.gentle")
      .setSmallIcon(ReminderNotifications.notificationIcon(context))
      .setContentTitle(title)
      .setContentText(body)
      .setAutoCancel(true)
      .setContentIntent(ReminderNotifications.launchPendingIntent(context))
      .build()
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(reason, 1, notification)
  }
}
