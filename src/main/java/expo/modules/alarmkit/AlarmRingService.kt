package expo.modules.alarmkit

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.IBinder
import app.evronex.EvroNex
import app.evronex.ReminderNotifications

/**
 * Foreground service that rings a strong alarm: the alarm sound in a loop, with the alarm
 * notification (stop and snooze buttons, full-screen AlarmActivity) as its notification.
 */
class AlarmRingService : Service() {
  private var player: MediaPlayer? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val alarm = intent?.getStringExtra("alarmId")?.let { EvroNex(this).findStrong(it) }
    if (alarm == null) {
      if (ringingId == null) stopSelf()
      return START_NOT_STICKY
    }
    startForeground(ReminderNotifications.alarmRequestCode(alarm.id), ReminderNotifications.buildAlarmNotification(this, alarm))
    ringingId = alarm.id
    streamingSessionId = alarm.id
    if (player == null) {
      val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        ?: ReminderNotifications.soundUri(this, ALARM_SOUND)
      player = MediaPlayer().apply {
        setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
        setDataSource(this@AlarmRingService, uri!!)
        isLooping = true
        setOnPreparedListener { start() }
        prepareAsync()
      }
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    player?.release()
    player = null
    ringingId = null
    streamingSessionId = null
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  companion object {
    const val ALARM_SOUND = "twnkle_chime"

    /** The alarm ringing now. */
    @Volatile var ringingId: String? = null

    /** The streaming session of the alarm ringing now: its id. */
    @Volatile var streamingSessionId: String? = null

    fun start(context: Context, alarmId: String) {
      context.startForegroundService(Intent(context, AlarmRingService::class.java).putExtra("alarmId", alarmId))
    }

    /** Stops the ringing of [id] and takes its notification away; another alarm still alerting goes on ringing. */
    fun stopRinging(context: Context, id: String) {
      (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .cancel(ReminderNotifications.alarmRequestCode(id))
      if (ringingId != id) return
      val next = EvroNex(context).getStrong().firstOrNull { it.id != id && it.state == "alerting" }
      if (next != null) start(context, next.id) else context.stopService(Intent(context, AlarmRingService::class.java))
    }

    /** The id of the raw resource [name], 0 when the app has none. */
    fun getRawResourceId(context: Context, name: String): Int =
      context.resources.getIdentifier(name, "raw", context.packageName)
  }
}
