/*
 * Tests gentle reminders. scheduleGentle turns a list of waves into alarms, and each alarm posts a
 * notification once the clock passes it. Button presses and taps reach JavaScript as
 * onGentleResponse events and are also kept in a store that is read with peek and cleared with
 * ack. Do Not Disturb silences are counted the same way. The next-reminder plan is driven through
 * nextReminderSync, whose string answer names what the sync did. Device.boot ends the process, so
 * the tests can see what survives from stored state.
 */
package expo.modules.alarmkit

import android.app.AlarmManager
import com.example.reminders.AppTest
import com.example.reminders.MainActivity
import com.example.reminders.start.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class GentleReminderTest : AppTest() {
  /**
   * Wave i is due m minutes from now and has the body "wave i". For example, waves(1, 20) gives
   * waves due at +60000 ms and +1200000 ms.
   */
  private fun waves(vararg minutes: Long) = minutes.mapIndexed { i, m -> mapOf("at" to (now() + m * 60_000).toDouble(), "body" to "wave $i") }

  /**
   * Each posted notification becomes its tag and its action titles, or an empty list when it has
   * no actions.
   */
  private fun shown() = Device.notifications().map { it.tag to (it.notification.actions?.map { a -> a.title.toString() } ?: listOf()) }

  @Test
  fun wavesFireAsNotificationsAndAnswersReachJavaScript() {
    val first = waves(1, 20)
    val ids = call("AlarmKit", "scheduleGentle", "occ1", "Buy milk", first, "Corner shop") as List<*>
    // Each wave id is "occId:index:at", with at in whole milliseconds.
    assertEquals("occ1:0:${(first[0]["at"] as Double).toLong()}", ids[0])
    call("AlarmKit", "scheduleGentle", "day-digest", "3 tasks", waves(2, 30, 40), " ")
    // Two waves plus three waves make five pending ids.
    assertEquals(5, (call("AlarmKit", "getPendingGentleIds") as List<*>).size)

    // After three minutes the waves at one and two minutes have fired. Three remain: occ1's wave
    // at 20 minutes and the digest's waves at 30 and 40.
    advance(Duration.ofMinutes(3))
    val pending = call("AlarmKit", "getPendingGentleIds") as List<*>
    // The digest ids are compared with their trailing ":at" removed. For example,
    // "day-digest:1:<at>" becomes "day-digest:1".
    assertEquals(listOf(ids[1], "day-digest:1", "day-digest:2"), pending.map { if (it == ids[1]) it else (it as String).substringBeforeLast(':') })
    assertEquals(listOf("occ1", "day-digest"), (call("AlarmKit", "getPresentedGentle") as List<*>).map { (it as Map<*, *>)["occId"] })
    // occ1's notification is tagged with its wave id and has three buttons. The digest's
    // notification is tagged with its occId and has none.
    assertEquals(listOf(ids[0] to listOf("Done", "Snooze 15 min", "Navigate"), "day-digest" to listOf()), shown())

    // While the app is running, no tap is waiting in the launch intent.
    assertNull(call("AlarmKit", "takeLaunchGentleTap"))
    // Button 0 completes the wave, sends one event keyed "waveId:complete", and removes that
    // notification.
    press(Device.notifications()[0], 0)
    val complete = mapOf("occId" to "occ1", "action" to "complete", "key" to "${ids[0]}:complete", "ts" to now().toDouble())
    assertEquals(listOf("onGentleResponse" to complete), events())
    assertEquals(listOf("day-digest"), shown().map { it.first })

    // At 23 minutes occ1's second wave is showing. Its button 1 snoozes for 15 minutes.
    advance(Duration.ofMinutes(20))
    press(Device.notifications().first { it.tag == ids[1] }, 1)
    press(Device.notifications().first { it.tag == "day-digest" })
    // Only the snooze produces an event; tapping the digest sends none.
    assertEquals(listOf("snooze15"), events().map { (it.second as Map<*, *>)["action"] })
    // Keys that are not stored, such as "nope", are ignored.
    call("AlarmKit", "ackGentleResponses", listOf("${ids[0]}:complete", "nope"))
    assertEquals(listOf("${ids[1]}:snooze15"), (call("AlarmKit", "peekGentleResponses") as List<*>).map { (it as Map<*, *>)["key"] })

    // The pending ids that are read back are passed straight to cancelGentle.
    call("AlarmKit", "cancelGentle", call("AlarmKit", "getPendingGentleIds"))
    assertEquals(listOf<Any>(), call("AlarmKit", "getPendingGentleIds"))
    assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
  }

  @Test
  fun aTapOpensTheAppOnceWhetherItRunsOrNot() {
    val ids = call("AlarmKit", "scheduleGentle", "occ1", "Call", waves(1, 2), null) as List<*>
    call("AlarmKit", "takeLaunchGentleTap")
    // 61 seconds passes the first wave, which is due at 60 seconds.
    advance(Duration.ofSeconds(61))
    press(Device.notifications().single())
    assertEquals(listOf("onGentleResponse" to "${ids[0]}:tap"), events().map { it.first to (it.second as Map<*, *>)["key"] })

    // The process is gone when the second wave is tapped: the new module takes the tap from the launch intent.
    Device.boot()
    advance(Duration.ofMinutes(1))
    press(Device.notifications().single())
    // The tap is taken only once, and no event is sent for it.
    assertEquals("${ids[1]}:tap", (call("AlarmKit", "takeLaunchGentleTap") as Map<*, *>)["key"])
    assertNull(call("AlarmKit", "takeLaunchGentleTap"))
    assertEquals(listOf<Any>(), events())
  }

  @Test
  fun wavesSilencedByDoNotDisturbAreCountedOnce() {
    call("AlarmKit", "scheduleGentle", "occ1", "A", waves(1, 2), null)
    call("AlarmKit", "scheduleGentle", "occ2", "B", waves(3), null)
    // The digest fires under Do Not Disturb too, but it does not appear in the silenced list.
    call("AlarmKit", "scheduleGentle", "overdue-digest", "2 overdue", waves(3), null)
    Device.setDnd(true)
    advance(Duration.ofMinutes(4))
    // occ1 appears only once, even though both of its waves were silenced.
    assertEquals(listOf("occ1", "occ2"), (call("AlarmKit", "peekDndSilenced") as List<*>).map { (it as Map<*, *>)["occId"] })
    Device.setDnd(false)
    Device.pump()
    // Ending Do Not Disturb posts a summary tagged "twnkle:focus" that counts the two silenced
    // occurrences.
    assertEquals("2 tasks need you", Device.notifications().single { it.tag == "twnkle:focus" }.notification.extras.getString("android.title"))
    // A second end of Do Not Disturb finds nothing new to count.
    notificationManager.cancel("twnkle:focus", AlarmReceiver.GENTLE_NOTIFICATION_ID)
    Device.setDnd(false)
    Device.pump()
    assertTrue(Device.notifications().none { it.tag == "twnkle:focus" })
    // An ack removes occ1 and leaves occ2.
    call("AlarmKit", "ackDndSilenced", listOf("occ1"))
    assertEquals(listOf("occ2"), (call("AlarmKit", "peekDndSilenced") as List<*>).map { (it as Map<*, *>)["occId"] })
  }

  /**
   * startIn and dueIn are milliseconds from now. For example, ("k1", 3600000, 7200000) starts in
   * one hour and is due in two.
   */
  private fun plan(key: String, startIn: Long, dueIn: Long) = mapOf(
    "key" to key, "occId" to "occ9", "startAt" to (now() + startIn).toDouble(), "dueAt" to (now() + dueIn).toDouble(),
    "title" to "Call mom", "headline" to "Next up", "dueLabel" to "at 3 pm", "lockedText" to "A task is due",
  )

  @Test
  fun theNextReminderPlanIsStartedKeptUpdatedDismissedAndEnded() {
    // Without notification permission the sync answers "disabled".
    assertEquals("disabled", call("AlarmKit", "nextReminderSync", plan("k0", 3_600_000, 7_200_000)))
    answerNotificationsRequest(true)
    assertEquals(mapOf("supported" to true, "enabled" to true), call("AlarmKit", "nextReminderStatus"))
    assertEquals("started", call("AlarmKit", "nextReminderSync", plan("k1", 3_600_000, 7_200_000)))
    // An identical plan is "kept", and nothing is posted before its start.
    assertEquals("kept", call("AlarmKit", "nextReminderSync", plan("k1", 3_600_000, 7_200_000)))
    assertTrue(Device.notifications().isEmpty())
    advance(Duration.ofMinutes(61))
    val posted = Device.notifications().single().notification
    assertEquals("Call mom", posted.extras.getString("android.title"))
    // The same key with new times answers "updated", and a new key answers "started". A due time
    // already past under the same key is still "kept".
    assertEquals("updated", call("AlarmKit", "nextReminderSync", plan("k1", -60_000, 3_600_000)))
    assertEquals("started", call("AlarmKit", "nextReminderSync", plan("k2", -60_000, 3_600_000)))
    assertEquals("kept", call("AlarmKit", "nextReminderSync", plan("k2", -60_000, -1)))

    // After a reboot the stored plan posts again; swiping it away dismisses its key.
    call("AlarmKit", "nextReminderSync", plan("k3", -60_000, 3_600_000))
    // After the boot, a pump is enough for the stored plan to post again.
    Device.boot()
    Device.pump()
    val again = Device.notifications().single()
    // Sending the delete intent and then cancelling acts like a swipe.
    again.notification.deleteIntent.send()
    notificationManager.cancel(again.id)
    Device.pump()
    assertEquals("dismissed", call("AlarmKit", "nextReminderSync", plan("k3", -60_000, 3_600_000)))
    // A null plan ends the reminder and removes its notification.
    assertEquals("ended", call("AlarmKit", "nextReminderSync", null))
    assertTrue(Device.notifications().isEmpty())
    // When appContext is null, AppTest's runtime() launches MainActivity again on the next call.
    MainActivity.appContext = null
  }

  @Test
  fun aPlanStartingLaterIsReArmedAfterBoot() {
    answerNotificationsRequest(true)
    // The plan starts in one hour, so it is still waiting at the boot. It posts 61 minutes later,
    // which shows it was armed again.
    call("AlarmKit", "nextReminderSync", plan("k1", 3_600_000, 7_200_000))
    Device.boot()
    advance(Duration.ofMinutes(61))
    assertEquals("Call mom", Device.notifications().single().notification.extras.getString("android.title"))
  }
}
