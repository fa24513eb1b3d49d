/*
 * Tests strong alarms. schedule stores an alarm and sets an exact alarm for it. When it fires, the
 * alarm rings through AlarmRingService with a full-screen notification. Done, Snooze and Stop
 * change the stored state, and some of them add entries to an action log that JavaScript reads
 * with peek and clears by key. Ids are matched without regard to case and are listed in lower
 * case. The tests also cover authorization, battery settings, saving images to the gallery, and
 * the expiry rule.
 */
package expo.modules.alarmkit

import android.app.AlarmManager
import android.content.Intent
import android.provider.Settings
import app.evronex.Alarm
import app.evronex.EvroNex
import com.example.reminders.AppTest
import com.example.reminders.start.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.Duration

class StrongAlarmTest : AppTest() {
  /**
   * Id and state pairs, in the order getAlarms lists them.
   */
  private fun alarms() = (call("AlarmKit", "getAlarms") as List<*>).map { (it as Map<*, *>).let { a -> a["id"] to a["state"] } }

  /**
   * Each log entry as "alarmId:action".
   */
  private fun log() = (call("AlarmKit", "getActionLog") as List<*>).map { (it as Map<*, *>).let { e -> "${e["alarmId"]}:${e["action"]}" } }

  @Test
  fun alarmsRingThenSnoozeAndStop() {
    // The arguments are the id, the fire time in milliseconds, the title and the snooze minutes.
    call("AlarmKit", "schedule", "Wake-A", now() + 60_000, "Wake up", 5, null)
    call("AlarmKit", "schedule", "Nap-B", now() + 600_000, "Nap over", 10, null)
    assertEquals(listOf("wake-a" to "scheduled", "nap-b" to "scheduled"), alarms())

    // 61 seconds passes Wake-A at 60 seconds, while Nap-B, due at 600 seconds, has not fired yet.
    advance(Duration.ofSeconds(61))
    assertEquals("alerting", alarms().toMap()["wake-a"])
    assertEquals("wake-a", AlarmRingService.ringingId)
    val ringing = Device.notifications().single()
    assertEquals(listOf("Done", "Snooze 5 min"), ringing.notification.actions.map { it.title.toString() })
    assertEquals(AlarmActivity::class.java.name, shadowOf(ringing.notification.fullScreenIntent).savedIntent.component!!.className)

    // The press time is taken first, so the snooze can be checked exactly.
    val pressed = now()
    // Action 1 is "Snooze 5 min".
    ringing.notification.actions[1].actionIntent.send()
    Device.pump()
    assertEquals("scheduled", alarms().toMap()["wake-a"])
    assertNull(AlarmRingService.ringingId)
    assertTrue(Device.notifications().isEmpty())
    // Pressed at about +61000 ms, the snooze is due at about +361000 ms, before Nap-B at +600000
    // ms, so it is the earliest alarm.
    val snoozed = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.minOf { it.triggerAtTime }
    assertEquals(pressed + 5 * 60_000, snoozed)

    // By ten minutes both the snooze and Nap-B are due. Per the log, Stop applies to nap-b, and
    // wake-a stays stored.
    advance(Duration.ofMinutes(10))
    Device.click("Stop")
    Device.pump()
    assertEquals(listOf("wake-a"), alarms().map { it.first })
    assertEquals(listOf("wake-a:snooze", "nap-b:stop"), log())
  }

  @Test
  fun stoppingOneRingingAlarmLeavesAnotherRingingAndLogsNoActionOnAGoneAlarm() {
    call("AlarmKit", "schedule", "first", now() + 60_000, "First", 5, null)
    call("AlarmKit", "schedule", "second", now() + 120_000, "Second", 5, null)
    // After three minutes both alarms are ringing.
    advance(Duration.ofMinutes(3))
    call("AlarmKit", "stop", "second")
    assertEquals("first", AlarmRingService.ringingId)
    // A snooze for an alarm that has already been stopped logs nothing. Stopping through a call
    // left no entry either.
    app.sendBroadcast(Intent(app, AlarmReceiver::class.java).setAction("expo.modules.alarmkit.STRONG_SNOOZE").putExtra("alarmId", "second"))
    Device.pump()
    assertEquals(listOf<String>(), log())
    call("AlarmKit", "stop", "first")
    assertNull(AlarmRingService.ringingId)
  }

  @Test
  fun actionLogIsPeekedAckedByKeyAndCleared() {
    // Both alarms are due at once, and the pump makes them ring.
    call("AlarmKit", "schedule", "A", now(), "A", 5, null)
    call("AlarmKit", "schedule", "B", now(), "B", 5, null)
    Device.pump()
    for (id in listOf("a", "b")) app.sendBroadcast(Intent(app, AlarmReceiver::class.java).setAction("expo.modules.alarmkit.STRONG_STOP").putExtra("alarmId", id))
    Device.pump()
    val entries = call("AlarmKit", "peekActionLog") as List<*>
    val first = entries[0] as Map<*, *>
    // Ack keys are "alarmId:action:ts" in lower case. "b:snooze:0" matches nothing, so b's stop
    // entry stays.
    call("AlarmKit", "ackActionLog", listOf("A:stop:${(first["ts"] as Double).toLong()}".lowercase(), "b:snooze:0"))
    assertEquals(listOf("b:stop"), log())
    call("AlarmKit", "clearActionLog")
    assertEquals(listOf<String>(), log())
  }

  @Test
  fun stoppingOneAlarmOfAChainRemovesTheChain() {
    // The alarms are due one, two and three hours from now.
    for ((id, hours) in listOf("C1" to 1L, "C2" to 2L, "Other" to 3L)) call("AlarmKit", "schedule", id, now() + hours * 3_600_000, id, 5, null)
    call("AlarmKit", "registerAlarmChain", "c1", listOf("C1", "C2"))
    advance(Duration.ofMinutes(61))
    // Stopping C1 at 61 minutes also removes C2, its partner in the chain. Only Other keeps an
    // alarm.
    Device.click("Stop")
    Device.pump()
    assertEquals(listOf("other"), alarms().map { it.first })
    assertEquals(1, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
  }

  @Test
  fun cancelManyCountsTheStoredAlarmsWhateverTheirCase() {
    call("AlarmKit", "schedule", "Mixed-Case", now() + 60_000, "x", 5, null)
    call("AlarmKit", "schedule", "kept", now() + 60_000, "y", 5, null)
    // "MIXED-case" matches the stored "mixed-case", while "unknown" is not counted, so the answer
    // is 1.
    assertEquals(1, call("AlarmKit", "cancelMany", listOf("MIXED-case", "unknown")))
    assertEquals(listOf("kept"), alarms().map { it.first })
    // An upper-case id still stops the alarm, and the call answers true.
    assertEquals(true, call("AlarmKit", "stop", "KEPT"))
    assertEquals(listOf<Any>(), alarms())
    assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
  }

  @Test
  fun authorizationNeedsNotificationsAndExactAlarms() {
    assertEquals("denied", call("AlarmKit", "getAuthorizationStatus"))
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    // Exact alarms are allowed, but notifications are refused, so the answer is still denied.
    assertEquals("denied", answerNotificationsRequest(false))
    assertEquals("denied", call("AlarmKit", "getAuthorizationState"))
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    answerNotificationsRequest(true)
    // With notifications alone, getAuthorizationStatus already answers granted.
    assertEquals("granted", call("AlarmKit", "getAuthorizationStatus"))
    // Notifications are allowed, exact alarms are not: the settings screen for them opens.
    assertEquals("denied", call("AlarmKit", "requestAuthorization"))
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Device.lastStarted?.action)
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    // With notifications and exact alarms both allowed, the answer is authorized.
    assertEquals("authorized", call("AlarmKit", "requestAuthorization"))
    assertEquals("authorized", call("AlarmKit", "getAuthorizationState"))
  }

  @Test
  fun batteryAndGallery() {
    assertEquals(false, call("AlarmKit", "isIgnoringBatteryOptimizations"))
    assertEquals("request", call("AlarmKit", "openBatteryOptimizationSettings"))
    // A raw resource name saves an image.
    assertEquals(true, call("AlarmKit", "saveImageToGallery", "notification_icon", "ring.jpg"))
    // A missing file fails, but an insert was still made.
    assertEquals("ERR_UNEXPECTED", errorCode("AlarmKit", "saveImageToGallery", "file:///no/such.jpg", "none.jpg"))
    val resolver = shadowOf(app.contentResolver)
    assertEquals(listOf("ring.jpg", "none.jpg"), resolver.insertStatements.map { it.contentValues.getAsString("_display_name") })
    // The failed save's inserted row is deleted, which is the single delete counted here.
    assertEquals(1, resolver.deletedUris.size)
  }

  @Test
  fun expiryRules() {
    // Due at 1000000 ms and still scheduled.
    val alarm = Alarm("a", 1_000_000, "t", 7, "scheduled")
    // Exactly EXPIRY_MS after the fire time is not expired, but one millisecond later it is.
    assertFalse(AlarmReceiver.isExpired(alarm, 1_000_000 + AlarmReceiver.EXPIRY_MS))
    assertTrue(AlarmReceiver.isExpired(alarm, 1_000_001 + AlarmReceiver.EXPIRY_MS))
    // An alarm that is ringing never expires.
    assertFalse(AlarmReceiver.isExpired(alarm.copy(state = "alerting"), Long.MAX_VALUE))
    // A stored alarm that expired is dropped when JavaScript lists the alarms.
    EvroNex(app).upsertStrong(alarm.copy(fireAt = now() - AlarmReceiver.EXPIRY_MS - 1))
    // Due one millisecond from now, so it is kept.
    EvroNex(app).upsertStrong(alarm.copy(id = "b", fireAt = now() + 1))
    assertEquals(listOf("b" to "scheduled"), alarms())
  }
}
