/*
 * Builds the notification channels, pending intents and notifications for reminder waves,
 * due-count summaries and strong alarms. createChannels and soundChannelId register the channels:
 * "twnkle.strong", "twnkle.gentle" and one channel per bundled custom sound. Existing channels are
 * re-registered only to refresh a changed name or description. soundChannelId picks the channel
 * for wave and due-count notifications from the saved sound choice. The builders attach taps and
 * buttons as PendingIntents into MainActivity, AlarmActivity or AlarmReceiver broadcasts, with
 * request codes hashed from ids so each wave or alarm gets its own PendingIntent.
 */
package app.evronex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import expo.modules.alarmkit.AlarmActivity
import expo.modules.alarmkit.AlarmReceiver

object ReminderNotifications {
  /**
   * Immutable and FLAG_UPDATE_CURRENT: the same request code with a matching intent returns the
   * existing PendingIntent with its extras replaced, while a different request code keeps a
   * separate one.
   */
  fun broadcastPendingIntent(context: Context, intent: Intent, requestCode: Int): PendingIntent =
      PendingIntent.getBroadcast(
          context,
          requestCode,
          intent,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )

  /**
   * Reads the equipped ring from "twnkle.widget". Returns null for no ring, for "classic", for a
   * missing drawable "twnkle_ring_face_<ring>", or if decoding throws anything, out-of-memory
   * errors included.
   */
  fun ringBitmap(context: Context): Bitmap? {
    val ring = context.getSharedPreferences("twnkle.widget", Context.MODE_PRIVATE)
        .getString("equippedRing", null) ?: return null
    if (ring == "classic") return null
    val res = context.resources
    val id = res.getIdentifier("twnkle_ring_face_$ring", "drawable", context.packageName)
    if (id == 0) return null
    return try {
      BitmapFactory.decodeResource(res, id)
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Missing channels are created with their full settings. Channels that already exist only have
   * their localized name and description refreshed, so their sound, vibration and DND settings
   * stay as first created.
   */
  fun createChannels(context: Context) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val strongName = context.getString(R.string.channel_strong_name)
    val strongDesc = context.getString(R.string.channel_strong_desc)
    val gentleName = context.getString(R.string.channel_gentle_name)
    val gentleDesc = context.getString(R.string.channel_gentle_desc)
    // refresh the localized name and description of channels that already exist
    nm.getNotificationChannel("twnkle.strong")?.let {
      updateChannel(nm, it, strongName, strongDesc)
    }
    nm.getNotificationChannel("twnkle.gentle")?.let {
      updateChannel(nm, it, gentleName, gentleDesc)
    }

    // The strong channel is high-importance but has no sound and no vibration, asks to bypass Do
    // Not Disturb, and shows in full on the lock screen.
    if (nm.getNotificationChannel("twnkle.strong") == null) {
      NotificationChannel(
              "twnkle.strong",
              strongName,
              NotificationManager.IMPORTANCE_HIGH,
          )
          .apply {
            description = strongDesc
            setBypassDnd(true)
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            nm.createNotificationChannel(this)
          }
    }
    if (nm.getNotificationChannel("twnkle.gentle") == null) {
      NotificationChannel(
              "twnkle.gentle",
              gentleName,
              NotificationManager.IMPORTANCE_HIGH,
          )
          .apply {
            description = gentleDesc

            // The gentle channel plays the system's default notification sound.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            setSound(uri, AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build())

            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            nm.createNotificationChannel(this)
          }
    }
  }

  /** The selected reminder sound id. */
  fun selectedSoundId(context: Context): String =
      context
          .getSharedPreferences(
              "twnkle.sound",
              Context.MODE_PRIVATE,
          )
          .getString("id", "default") ?: "default"

  /** Stores the selected reminder sound's id and display name. */
  fun saveSound(context: Context, id: String, name: String) {
    // The saved name is read back by soundChannelId as the channel label, which falls back to the
    // id when no name is saved.
    context
        .getSharedPreferences("twnkle.sound", Context.MODE_PRIVATE)
        .edit()
        .putString("id", id)
        .putString("name", name)
        .apply()
  }

  /**
   * Looks up a raw resource by name and builds an android.resource URI from its numeric id, not
   * its name.
   */
  fun soundUri(context: Context, rawName: String): Uri? {
    val res = context.resources
    val id = res.getIdentifier(rawName, "raw", context.packageName)
    if (id == 0) return null // file not bundled → caller falls back to the stock channel
    return Uri.parse("android.resource://${context.packageName}/$id")
  }

  /** One sound-bearing channel per selected sound. */
  fun soundChannelId(context: Context): String {
    // Example: sound id "chime" needs raw resource "twnkle_chime" and gives channel
    // "twnkle.gentle.chime". "default", or a missing raw file, falls back to "twnkle.gentle". A
    // channel's sound is set only when the channel is created, so each sound gets its own channel
    // id.
    val id = selectedSoundId(context)
    if (id == "default") return "twnkle.gentle"
    val uri = soundUri(context, "twnkle_$id") ?: return "twnkle.gentle"
    val channelId = "twnkle.gentle.$id"
    val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val name = context.getSharedPreferences("twnkle.sound", Context.MODE_PRIVATE)
        .getString("name", id) ?: id
    val channelName = context.getString(R.string.sound_channel_name, name)
    val channelDesc = context.getString(R.string.sound_channel_desc, name)
    val existing = mgr.getNotificationChannel(channelId)
    // An existing sound channel keeps its original sound; only its label is refreshed.
    if (existing != null) {
      updateChannel(mgr, existing, channelName, channelDesc)
      return channelId
    }
    NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
      description = channelDesc
      setSound(
          uri,
          AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build(),
      )
      enableVibration(true)
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      mgr.createNotificationChannel(this)
    }
    return channelId
  }

  private fun updateChannel(
      mgr: NotificationManager,
      channel: NotificationChannel,
      name: String,
      description: String,
  ) {
    // only re-register when the name or description actually changed
    if (channel.name?.toString() == name && channel.description == description) return
    // A fresh channel object with the same id and current importance. Registering it updates only
    // the name and description of the existing channel.
    val renamed = NotificationChannel(channel.id, name, channel.importance)
    renamed.description = description
    mgr.createNotificationChannel(renamed)
  }

  /** Whether a full-screen intent may be used; always true before Android 14. */
  fun canUseFullScreenIntent(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return nm.canUseFullScreenIntent()
  }

  /**
   * Returns null when the package has no launch intent. Every caller shares request code 0, so
   * each call refreshes the same PendingIntent.
   */
  fun launchPendingIntent(context: Context): PendingIntent? {
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?: return null
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    return PendingIntent.getActivity(
        context,
        0,
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
  }

  /**
   * Opens MainActivity with the wave's occId and a "<id>:tap" key. The request code is that key's
   * hashCode, so each wave gets its own tap intent.
   */
  private fun tapIntent(context: Context, wave: GentleAlarmEntry): PendingIntent {
    val intent =
        Intent().apply {
          setClassName(context.packageName, "${context.packageName}.MainActivity")
          action = "expo.modules.alarmkit.GENTLE_TAP"
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
          putExtra("twnkle.tapOccId", wave.occId)
          putExtra("twnkle.tapKey", "${wave.id}:tap")
        }
    return PendingIntent.getActivity(
        context,
        "${wave.id}:tap".hashCode(),
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
  }

  /** Digest notifications carry no single occurrence; their count always renders as 0. */
  fun isDigestOccId(occId: String): Boolean =
      occId == "overdue-digest" || occId == "day-digest"

  /**
   * Digest ids map to 0; any other id keeps the count it was given.
   */
  fun effectiveCount(occId: String, count: Int): Int = if (isDigestOccId(occId)) 0 else count

  /** One action button: a broadcast into [AlarmReceiver]. */
  private fun buildActionButton(
      context: Context,
      wave: GentleAlarmEntry,
      action: String,
      label: String,
      requestOffset: Int,
  ): NotificationCompat.Action {
    // Request codes hash the wave id with the offset appended. Offsets 1–3 keep complete, snooze15
    // and snooze30 as separate PendingIntents within one wave.
    val broadcast =
        Intent(context, AlarmReceiver::class.java).apply {
          this.action = "expo.modules.alarmkit.GENTLE_RESPONSE"
          putExtra("occId", wave.occId)
          putExtra("action", action)
          putExtra("waveId", wave.id)
        }
    val pending =
        PendingIntent.getBroadcast(
            context,
            "${wave.id}$requestOffset".hashCode(),
            broadcast,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    // Icon 0 makes this a text-only action.
    return NotificationCompat.Action.Builder(0, label, pending).build()
  }

  /**
   * The request code hashes the wave id plus "navigate", separate from the wave's other intents.
   * The chooser needs FLAG_ACTIVITY_NEW_TASK because it is started from outside an activity.
   */
  private fun navigateIntent(context: Context, wave: GentleAlarmEntry, location: String): PendingIntent {
    // geo: hands the free-text location to whatever maps app the user picks
    val chooser = Intent.createChooser(
        Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(location)}")),
        context.getString(R.string.navigate_chooser_title, location),
    ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    return PendingIntent.getActivity(
        context,
        (wave.id + "navigate").hashCode(),
        chooser,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
  }

  fun buildWaveNotification(context: Context, wave: GentleAlarmEntry): Notification {
    // digest waves have no occurrence to snooze: no action buttons, and a tag keyed by occId
    val digest = isDigestOccId(wave.occId)
    // digest waves just open the app on tap
    val tap = if (digest) launchPendingIntent(context) else tapIntent(context, wave)
    // Digests group by occId and waves by their own id, so two waves never share a group.
    val group = if (digest) "twnkle:d:${wave.occId}"
        else "twnkle:w:${wave.id}"
    // launchPendingIntent can return null, and a digest then has no tap action.
    val builder =
        NotificationCompat.Builder(context, soundChannelId(context))
            .setSmallIcon(notificationIcon(context))
            .setContentTitle(wave.title)
            .setContentText(wave.body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setGroup(group)
            .setAutoCancel(true)
            .setContentIntent(tap)
    // the equipped ring as the notification face
    ringBitmap(context)?.let { builder.setLargeIcon(it) }
    // Digests return here with no action buttons.
    if (digest) return builder.build()
    // A non-digest wave gets complete and snooze15, then either navigate or snooze30 as its third
    // button.
    builder.addAction(buildActionButton(context, wave, "complete", context.getString(R.string.action_complete), 1))
    builder.addAction(buildActionButton(context, wave, "snooze15", context.getString(R.string.action_snooze15), 2))
    // with a location, a navigate button replaces the second snooze
    wave.place?.let {
      return builder
          .addAction(
              NotificationCompat.Action.Builder(
                      0,
                      context.getString(R.string.action_navigate),
                      navigateIntent(context, wave, it),
                  )
                  .build())
          .build()
    }
    // Reached only when the wave has no place.
    builder.addAction(buildActionButton(context, wave, "snooze30", context.getString(R.string.action_snooze30), 3))
    return builder.build()
  }

  /** "N tasks need you" notification, grouped under the focus tag. */
  fun dueCountNotification(context: Context, count: Int): Notification =
      NotificationCompat.Builder(context, soundChannelId(context))
          .setSmallIcon(notificationIcon(context))
          .setContentTitle(context.resources.getQuantityString(R.plurals.due_count, count, count))
          .setContentText(context.getString(R.string.reminder_body))
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setCategory(NotificationCompat.CATEGORY_REMINDER)
          .setGroup("twnkle:focus")
          .setAutoCancel(true)
          .setContentIntent(launchPendingIntent(context))
          .build()

  /**
   * The same AlarmActivity PendingIntent serves as both the tap and the full-screen intent, keyed
   * by alarmRequestCode. Stop and snooze are broadcasts to AlarmReceiver with their own hashed
   * request codes.
   */
  fun buildAlarmNotification(context: Context, alarm: Alarm): Notification {
    val intent =
        Intent(context, AlarmActivity::class.java).apply {
          putExtra("alarmId", alarm.id)
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
    val activityPending =
        PendingIntent.getActivity(
            context,
            alarmRequestCode(alarm.id),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    val stopIntent =
        Intent(context, AlarmReceiver::class.java).apply {
          action = "expo.modules.alarmkit.STRONG_STOP"
          putExtra("alarmId", alarm.id)
        }
    val stopPending =
        ReminderNotifications.broadcastPendingIntent(
            context,
            stopIntent,
            "${alarm.id}stop".hashCode(),
        )

    val snoozeIntent =
        Intent(context, AlarmReceiver::class.java).apply {
          action = "expo.modules.alarmkit.STRONG_SNOOZE"
          putExtra("alarmId", alarm.id)
        }
    val snoozePending =
        ReminderNotifications.broadcastPendingIntent(
            context,
            snoozeIntent,
            "${alarm.id}snooze".hashCode(),
        )

    // Ongoing with no auto-cancel, so the notification cannot be swiped away and a tap leaves it
    // showing. A null ring bitmap leaves it with no large icon.
    return NotificationCompat.Builder(context, "twnkle.strong")
        .setSmallIcon(notificationIcon(context))
        .setLargeIcon(ringBitmap(context))
        .setContentTitle(alarm.title)
        .setContentText(context.getString(R.string.alarm_stop_text))
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setOngoing(true)
        .setAutoCancel(false)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setContentIntent(activityPending)
        .setFullScreenIntent(activityPending, true)
        .addAction(0, context.getString(R.string.action_complete), stopPending)
        .addAction(
            0,
            context.getString(R.string.action_snooze, alarm.snoozeMinutes),
            snoozePending,
        )
        .build()
  }

  fun notificationIcon(context: Context): Int {
    val res = context.resources
    val id = res.getIdentifier("notification_icon", "drawable", context.packageName)
    // Falls back to the platform alarm icon when no "notification_icon" drawable is bundled.
    return if (id != 0) id else android.R.drawable.ic_lock_idle_alarm
  }

  /**
   * Clears the sign bit so the code is never negative. Example: a hash of -5 (0xFFFFFFFB) becomes
   * 0x7FFFFFFB, which is 2147483643.
   */
  fun alarmRequestCode(alarmId: String): Int = (alarmId.hashCode() and 0x7fffffff)
}
