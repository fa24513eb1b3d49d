/*
 * Drives the home-widget module through its JavaScript-facing calls and checks what each widget
 * kind shows at given sizes, when its refresh alarm is set, the locked state, app icon aliases,
 * pinned shortcuts and the builder's own rules. Most tests push a JSON snapshot and the unlock
 * flag through call(), place widgets with Device.placeWidget, then read back their visible texts,
 * where "(red)" marks text in the color_pending colour and <name> a drawable resource. The zone
 * and clock are pinned before each test, so every time in the snapshot is read against 10:00 UTC
 * on March 14.
 */
package expo.modules.homewidget

import android.app.AlarmManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.os.SystemClock
import app.widget.data.AllTodoItem
import com.example.reminders.AppTest
import com.example.reminders.start.Device
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.TimeZone

class WidgetsTest : AppTest() {
  /**
   * Epoch milliseconds of a March 2030 minute read as UTC, matching the default zone set before
   * each test; at(14, 9, 30) is 09:30 on the 14th.
   */
  private fun at(day: Int, hour: Int, minute: Int = 0) = LocalDateTime.of(2030, 3, day, hour, minute).toInstant(ZoneOffset.UTC).toEpochMilli()

  @Before
  fun atTenOnMarch14() {
    // Without a UTC default zone, these UTC instants would be formatted and bucketed in the
    // machine's zone and the expected texts would shift.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    SystemClock.setCurrentTimeMillis(at(14, 10))
  }

  /**
   * Extra pairs are added after title, at and time, so an extra with one of those keys would
   * replace it.
   */
  private fun item(title: String, at: Long, time: String, vararg extra: Pair<String, Any>) =
    JSONObject(mapOf("title" to title, "at" to at, "time" to time) + extra)

  /**
   * Passed to setTodaySnapshot as text; notesCount 3 exceeds the two notes listed and allPending 7
   * the five items, so the headers show these counts rather than counting the arrays.
   */
  private val snapshot = JSONObject()
    .put("days", JSONArray().put(JSONObject().put("dayKey", "2030-03-14").put("pending", 4).put("done", 1).put("items", JSONArray()
      .put(item("Standup", at(14, 9), "9:00 AM", "endAt" to at(14, 9, 30)))
      .put(item("Lunch", at(14, 12), "12:00 PM", "endAt" to at(14, 13)))
      .put(item("Gym", at(14, 18), "18:00", "endAt" to at(14, 19, 30), "strong" to true))
      .put(item("Pay bills", at(14, 0), "", "dateOnly" to true)))))
    .put("notes", JSONArray().put(item("Ideas", 0, "")).put(item("Books", 0, ""))).put("notesCount", 3)
    .put("all", JSONArray()
      .put(item("Pay rent", at(10, 8), "8:00 AM", "date" to "Mar 10", "kind" to "missed"))
      .put(item("Standup", at(14, 9), "9:00 AM", "date" to "Mar 14"))
      .put(item("Dentist", at(15, 15), "3:00 PM", "date" to "Mar 15", "endAt" to at(15, 16)))
      .put(item("Trip", at(20, 0), "", "date" to "Mar 20", "dateOnly" to true))
      .put(item("Idea", at(1, 0), "", "kind" to "noted")))
    .put("allPending", 7)
    .toString()

  /**
   * Finds the one alarm whose PendingIntent targets the provider; single() fails the test when
   * there is none or more than one.
   */
  private fun refreshAt(provider: Class<*>) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    .single { shadowOf(it.operation).savedIntent.component?.className == provider.name }.triggerAtTime

  @Test
  fun theTodayWidgetShowsTheDayInTheRowsItHas() {
    call("Homewidget", "setTodaySnapshot", snapshot)
    call("Homewidget", "setWidgetsUnlocked", true)
    // At 250x180 each item gets its time range and title; only Standup, which ended at 9:30 before
    // the 10:00 clock, is red, and the 24-hour "18:00" keeps 24-hour form in its range.
    assertEquals(
      listOf("<widget_ring>", "<widget_mascot>", "4 left today", "9:00–9:30 AM (red)", "Standup", "12:00–1:00 PM", "Lunch",
        "18:00–19:30", "Gym", "<widget_strong>", "Pay bills", "Notes (3)"),
      Device.widgetTexts(Device.placeWidget("Today", "250x180")),
    )
    // At 110x110 the header drops its words and rows keep only start times; Pay bills no longer
    // fits, so it turns into "+1 more" joined with the note count.
    assertEquals(
      listOf("<widget_ring>", "<widget_mascot>", "4", "9:00 AM (red)", "Standup", "12:00 PM", "Lunch", "18:00", "Gym", "<widget_strong>", "+1 more · 3 notes"),
      Device.widgetTexts(Device.placeWidget("Today", "110x110")),
    )
    // Only the tallest size has room for the notes section, headed with notesCount 3 although two
    // notes are listed.
    assertEquals(listOf("Notes (3)", "Ideas", "Books"), Device.widgetTexts(Device.placeWidget("Today", "250x300")).takeLast(3))
    // The refresh is set for Lunch at 12:00, the first timed item after 10:00; Gym at 18:00 comes
    // later.
    assertEquals(at(14, 12), refreshAt(TodayWidgetProvider::class.java))
  }

  @Test
  fun theListWidgetGroupsItemsByDay() {
    call("Homewidget", "setTodaySnapshot", snapshot)
    call("Homewidget", "setWidgetsUnlocked", true)
    // Rows fall under Overdue (missed kind), Today, Tomorrow and Notes; Trip on Mar 20 gets no
    // row, and "+3 more" equals allPending 7 minus the 4 items shown.
    assertEquals(
      listOf("<widget_ring>", "<widget_mascot>", "7 to do", "Overdue (1) (red)", "Mar 10 8:00 AM (red)", "Pay rent", "Today", "9:00 AM (red)", "Standup",
        "Tomorrow", "3:00–4:00 PM", "Dentist", "Notes (1)", "Idea", "+3 more"),
      Device.widgetTexts(Device.placeWidget("AllTodos", "250x300")),
    )
    // At 150x120 only the first row fits and its date loses the time; 7 − 1 gives "+6 more".
    assertEquals(
      listOf("<widget_ring>", "<widget_mascot>", "7", "Overdue (1) (red)", "Mar 10 (red)", "Pay rent", "+6 more"),
      Device.widgetTexts(Device.placeWidget("AllTodos", "150x120")),
    )
    // Midnight into the 15th comes before Dentist at 15:00 that day, so midnight is the refresh
    // time.
    assertEquals(at(15, 0), refreshAt(AllTodosWidgetProvider::class.java))
  }

  @Test
  fun lockedWidgetsShowThePaywallAndAMalformedSnapshotNothing() {
    // A snapshot that fails to parse leaves the empty-state text rather than an error.
    call("Homewidget", "setTodaySnapshot", "{not json")
    call("Homewidget", "setWidgetsUnlocked", true)
    assertEquals(listOf("<widget_ring>", "<widget_mascot>", "Nothing planned"), Device.widgetTexts(Device.placeWidget("AllTodos", "250x300")))
    val ids = listOf("Today", "AllTodos", "QuickInput", "VoiceInput").map { Device.placeWidget(it, "250x110") }
    // Locking redraws widgets already placed, replacing each kind's content with the unlock text.
    call("Homewidget", "setWidgetsUnlocked", false)
    for (id in ids) assertEquals(listOf("Unlock widgets"), Device.widgetTexts(id))
    // A QuickInput placed at 110x110 while locked shows no text at all, unlike the 250x110 ones
    // above.
    assertEquals(listOf<String>(), Device.widgetTexts(Device.placeWidget("QuickInput", "110x110")))
  }

  @Test
  fun inputWidgetsTakeTheLayoutOfTheirSizeAndTheEquippedRing() {
    call("Homewidget", "setWidgetsUnlocked", true)
    // The input widgets pick a layout by size: 80x40 gets only the plus sign, 150x100 a labelled
    // entry, and a 250x110 voice widget the ring and two lines.
    assertEquals(listOf("+"), Device.widgetTexts(Device.placeWidget("QuickInput", "80x40")))
    assertEquals(listOf("Add task"), Device.widgetTexts(Device.placeWidget("QuickInput", "150x100")))
    assertEquals(listOf("Voice task"), Device.widgetTexts(Device.placeWidget("VoiceInput", "150x100")))
    val wide = Device.placeWidget("VoiceInput", "250x110")
    assertEquals(listOf("<widget_ring>", "Say a task", "Speak what you need to do"), Device.widgetTexts(wide))
    // Equipping a ring redraws the wide widget already placed, whose first entry is the ring
    // image.
    call("Homewidget", "setEquippedRing", "sakura")
    assertEquals("<twnkle_ring_sakura>", Device.widgetTexts(wide)[0])
  }

  @Test
  fun appIconAliasesAndPinnedShortcuts() {
    val pm = app.packageManager
    fun enabled(alias: String) = pm.getComponentEnabledSetting(ComponentName(app, "com.example.reminders.Launcher_$alias"))
    // Enabling one alias disables the default one; an unknown alias returns false and leaves the
    // enabled alias as it was.
    assertEquals(true, call("Homewidget", "setAppIcon", "dark"))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled("dark"))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled("default"))
    assertEquals(false, call("Homewidget", "setAppIcon", "unknown"))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled("dark"))

    assertEquals(true, call("Homewidget", "isPinShortcutSupported"))
    assertEquals(true, call("Homewidget", "pinShortcut", "input"))
    assertEquals(true, call("Homewidget", "pinShortcut", "voice"))
    // Only "input" and "voice" are accepted; any other kind rejects with ERR_UNEXPECTED, and the
    // map of exactly two pinned shortcuts shows it pinned nothing.
    assertEquals("ERR_UNEXPECTED", errorCode("Homewidget", "pinShortcut", "other"))
    val pinned = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.associate { it.id to it.shortLabel.toString() }
    assertEquals(mapOf("pin_input" to "Add task", "pin_voice" to "Voice task"), pinned)
  }

  @Test
  fun builderRules() {
    val builder = HomeWidgetBuilder.INSTANCE
    fun todo(at: Long, kind: String = "scheduled") = AllTodoItem("t", at, "", "", false, kind, false, null)
    // 23:30 on the 14th sits half an hour before midnight, so these cases test the calendar day
    // boundary rather than a 24-hour window.
    val now = at(14, 23, 30)
    // 00:30 on the 15th is only an hour ahead yet counts as TOMORROW by calendar day.
    assertEquals(HomeWidgetBuilder.DueBucket.TOMORROW, builder.bucketOf(todo(at(15, 0, 30)), now))
    // An earlier time the same day stays TODAY while its kind is scheduled.
    assertEquals(HomeWidgetBuilder.DueBucket.TODAY, builder.bucketOf(todo(at(14, 0)), now))
    // The missed kind gives OVERDUE even for a time two days ahead, and noted gives NOTES,
    // whatever the time.
    assertEquals(HomeWidgetBuilder.DueBucket.OVERDUE, builder.bucketOf(todo(at(16, 0), "missed"), now))
    assertEquals(HomeWidgetBuilder.DueBucket.NOTES, builder.bucketOf(todo(at(1, 0), "noted"), now))
    assertEquals(HomeWidgetBuilder.DueBucket.LATER, builder.bucketOf(todo(at(16, 0)), now))

    // Ends sharing AM or PM print the suffix once, differing ones print both, crossing midnight
    // adds "next day", and an end equal to the start prints only the start.
    assertEquals("9:30–10:45 AM", builder.formatTimeRange(app, "9:30 AM", at(14, 9, 30), at(14, 10, 45)))
    assertEquals("11:30 AM–12:15 PM", builder.formatTimeRange(app, "11:30 AM", at(14, 11, 30), at(14, 12, 15)))
    assertEquals("22:00–01:00 next day", builder.formatTimeRange(app, "22:00", at(14, 22), at(15, 1)))
    assertEquals("9:00", builder.formatTimeRange(app, "9:00", at(14, 9), at(14, 9)))

    // Noted and date-only items never set the refresh; without a later timed item it is midnight.
    val items = listOf(todo(at(14, 12), "noted"), AllTodoItem("d", at(14, 13), "", "", false, "scheduled", true, null), todo(at(14, 9)))
    // The only timed item left, at 9:00, is already past 10:00, so midnight wins; adding an item
    // at 11:00 makes that the refresh.
    assertEquals(at(15, 0), builder.nextRefreshForItems(items, at(14, 10)))
    assertEquals(at(14, 11), builder.nextRefreshForItems(items + todo(at(14, 11)), at(14, 10)))
    // A minimum height of 40 dp still yields two rows, while 900 dp yields 18.
    assertEquals(2, builder.rowCountFromOptions(android.os.Bundle().apply { putInt("appWidgetMinHeight", 40) }))
    assertEquals(18, builder.rowCountFromOptions(android.os.Bundle().apply { putInt("appWidgetMinHeight", 900) }))
  }
}
