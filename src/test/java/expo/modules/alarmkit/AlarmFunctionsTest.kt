/*
 * Tests AlarmKit functions by calling them as JavaScript would and then reading the shadowed alarm
 * manager, media players and notifications to see what happened. Time only moves through advance,
 * which idles the main looper and then pumps the device, so alarms and delayed posts fire in clock
 * order. Numbers pass through call as Doubles, the way JavaScript sends them.
 */
package expo.modules.alarmkit

import android.app.AlarmManager
import android.media.RingtoneManager
import app.evronex.ReminderNotifications
import com.example.reminders.AppTest
import com.example.reminders.start.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.time.Duration

class AlarmFunctionsTest : AppTest() {
  /**
   * A getter, so each read gets the shadow of the current application's alarm manager. Its
   * scheduledAlarms lists the alarms still pending.
   */
  private val alarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))

  /** The media players the app creates from now on. */
  private fun players() = mutableListOf<ShadowMediaPlayer>().also { list -> ShadowMediaPlayer.setCreateListener { _, shadow -> list += shadow } }

  /**
   * For example, wave(2) is now() + 120000 ms, sent as a Double.
   */
  private fun wave(minutes: Long) = mapOf("at" to (now() + minutes * 60_000).toDouble(), "body" to "w")

  @Test
  fun gentleWaveAlarmsAreSetAndCancelled() {
    // The listener only sees players created after it is set, so it is set before any sound
    // starts.
    val players = players()
    // Two waves give two alarm manager entries but only one started player for the whole list.
    assertEquals(true, call("AlarmKit", "scheduleAlarm", listOf(wave(1), wave(2)), null, null))
    assertEquals(listOf(State.STARTED), players.map { it.state })
    assertEquals(2, alarmManager.scheduledAlarms.size)
    // An empty list answers false and removes the alarms set before, so each call replaces the
    // earlier waves.
    assertEquals(false, call("AlarmKit", "scheduleAlarm", listOf<Any>(), null, null))
    assertEquals(0, alarmManager.scheduledAlarms.size)
    call("AlarmKit", "scheduleAlarm", listOf(wave(1)), null, null)
    // Any id cancels them. By the next assertion, both players created so far have ended.
    call("AlarmKit", "cancelAlarm", "any")
    assertEquals(0, alarmManager.scheduledAlarms.size)
    assertEquals(listOf(State.END, State.END), players.map { it.state })
    assertEquals(listOf<Any>(), call("AlarmKit", "getScheduledAlarmIds"))
    // errorCode returns "none" when the call succeeds, so this checks that snoozing is refused.
    assertEquals("UNSUPPORTED", errorCode("AlarmKit", "snoozeAlarm", "x", 5))
  }

  @Test
  fun theNextTrackIsAskedOfTheSessionsGeneratorUntilItCloses() {
    // A fire time of now() makes the alarm ring at once, and the ringing alarm's id becomes the
    // streaming session.
    call("AlarmKit", "schedule", "ring1", now(), "Streaming", 5, null)
    assertEquals("ring1", AlarmRingService.streamingSessionId)
    call("AlarmKit", "setNextTrackGenerator", "ring1", "nextTrack")
    call("AlarmKit", "scheduleAlarm", listOf(wave(1)), null, null)
    // Within two seconds, exactly one callback event asks the generator named nextTrack for a
    // track, with args "" and the session id.
    advance(Duration.ofSeconds(2))
    assertEquals(listOf("callback:nextTrack" to mapOf("method" to "generateNextTrack", "args" to listOf("", "ring1"))), events())

    // Another session closes the generator, but only the ringing alarm's session cancels the waves.
    call("AlarmKit", "closeStreamingSession", "other")
    assertEquals("ring1", AlarmRingService.streamingSessionId)
    assertEquals(1, alarmManager.scheduledAlarms.size)
    call("AlarmKit", "closeStreamingSession", "ring1")
    assertNull(AlarmRingService.streamingSessionId)
    assertEquals(0, alarmManager.scheduledAlarms.size)
    // Once the session is closed, no more callbacks come.
    advance(Duration.ofSeconds(2))
    assertEquals(listOf<Any>(), events())
  }

  @Test
  fun soundsPlayFromTheRawResourcesOrTheDefaultUntilStopped() {
    val players = players()
    call("AlarmKit", "playSound", "twnkle_chime")
    // A null sound plays the default notification ringtone, which the second player's data source
    // confirms.
    call("AlarmKit", "previewSound", null)
    assertEquals(listOf(State.STARTED, State.STARTED), players.map { it.state })
    assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), players[1].dataSource)
    call("AlarmKit", "stopSound")
    call("AlarmKit", "stopPreview")
    assertEquals(listOf(State.END, State.END), players.map { it.state })
    // A raw resource name that does not exist fails with SOUND_NOT_FOUND.
    assertEquals("SOUND_NOT_FOUND", errorCode("AlarmKit", "playSound", "missing"))
  }

  @Test
  fun theChosenSoundHasItsChannel() {
    // The second argument forms the channel id, and the first argument forms the channel name,
    // "Reminders (Chime)".
    call("AlarmKit", "setSoundPreference", "Chime", "chime")
    call("AlarmKit", "scheduleGentle", "occ", "Water plants", listOf(wave(1)), null)
    advance(Duration.ofMinutes(2))
    val posted = Device.notifications().single().notification
    assertEquals("twnkle.gentle.chime", posted.channelId)
    assertEquals("Reminders (Chime)", notificationManager.getNotificationChannel("twnkle.gentle.chime").name)
    // With "None" and a sound that is not bundled, the channel id falls back to the plain gentle
    // channel.
    call("AlarmKit", "setSoundPreference", "None", "nothing-bundled")
    assertEquals("twnkle.gentle", ReminderNotifications.soundChannelId(app))
  }

  @Test
  fun theUpdateWarningIsPostedTenSecondsLater() {
    call("AlarmKit", "showAppUpdateWarning", "Update ready", "Keep the app installed")
    // After nine seconds nothing is posted yet. After eleven seconds the warning is there.
    advance(Duration.ofSeconds(9))
    assertTrue(Device.notifications().isEmpty())
    advance(Duration.ofSeconds(2))
    assertEquals("Update ready", Device.notifications().single().notification.extras.getString("android.title"))
  }

  @Test
  fun theInstallReminderIsDueAWeekAfterTheLastGoodCheck() {
    // False before any check has been marked a success.
    assertEquals(false, call("AlarmKit", "shouldShowInstallReminder"))
    call("AlarmKit", "markAlarmCheckSuccess")
    // One millisecond short of PERIOD_MS is still false. At exactly PERIOD_MS it becomes true.
    advance(Duration.ofMillis(MissedAlarmMonitor.PERIOD_MS - 1))
    assertEquals(false, call("AlarmKit", "shouldShowInstallReminder"))
    advance(Duration.ofMillis(1))
    assertEquals(true, call("AlarmKit", "shouldShowInstallReminder"))
    // A new success resets the clock.
    call("AlarmKit", "markAlarmCheckSuccess")
    assertEquals(false, call("AlarmKit", "shouldShowInstallReminder"))
  }
}
