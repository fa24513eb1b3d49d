/*
 * Shows a strong alarm over the lock screen and turns the screen on. Its two buttons broadcast
 * STRONG_STOP or STRONG_SNOOZE with the alarm id to AlarmReceiver, which stops the ringing and
 * removes or reschedules the alarm, and then the screen closes.
 */
package expo.modules.alarmkit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import app.evronex.EvroNex

/** Full-screen alarm screen: the alarm's title, and stop and snooze buttons that act as the notification's do. */
class AlarmActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setShowWhenLocked(true)
    setTurnScreenOn(true)
    setContentView(R.layout.alarm_activity)
    // Without an id or a stored alarm, such as one already stopped, the screen closes at once.
    val alarmId = intent.getStringExtra("alarmId") ?: return finish()
    val alarm = EvroNex(this).findStrong(alarmId) ?: return finish()
    requireViewById<TextView>(R.id.alarm_title).text = alarm.title
    // The snooze label is formatted with the alarm's snooze minutes.
    requireViewById<Button>(R.id.alarm_snooze).text = getString(R.string.action_snooze, alarm.snoozeMinutes)
    requireViewById<Button>(R.id.alarm_stop).setOnClickListener { send("expo.modules.alarmkit.STRONG_STOP", alarmId) }
    requireViewById<Button>(R.id.alarm_snooze).setOnClickListener { send("expo.modules.alarmkit.STRONG_SNOOZE", alarmId) }
  }

  private fun send(action: String, alarmId: String) {
    sendBroadcast(Intent(this, AlarmReceiver::class.java).setAction(action).putExtra("alarmId", alarmId))
    finish()
  }
}
