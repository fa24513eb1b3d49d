package com.example.reminders

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import com.example.reminders.start.Device
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import java.time.Duration

/** Runs the app as the start does: the modules through the Expo runtime stand-in, the device through Device. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
  val app: Application get() = RuntimeEnvironment.getApplication()
  val notificationManager: NotificationManager get() = app.getSystemService(NotificationManager::class.java)

  @Before
  fun startDevice() = Device.start()

  /** Calls a module function as JavaScript does; returns its result or throws its error. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    var result: Any? = null
    var error: CodedException? = null
    var settled = false
    runtime().call(module, function, args.map { if (it is Number) it.toDouble() else it }, Promise { value, e ->
      result = value
      error = e
      settled = true
    })
    Device.pump()
    check(settled) { "$module.$function did not settle" }
    error?.let { throw it }
    return result
  }

  private fun runtime() = MainActivity.appContext ?: run {
    Device.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    MainActivity.appContext!!
  }

  /** JavaScript asks for notifications (AlarmKit.requestAuthorization) and the user answers; returns the promise's answer. */
  fun answerNotificationsRequest(grant: Boolean): Any? {
    var answer: Any? = "pending"
    runtime().call("AlarmKit", "requestAuthorization", listOf(), Promise { value, _ -> answer = value })
    Device.pump()
    Device.answerPermission(grant)
    return answer
  }

  fun errorCode(module: String, function: String, vararg args: Any?): String =
    try {
      call(module, function, *args)
      "none"
    } catch (e: CodedException) {
      e.code
    }

  fun advance(duration: Duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration)
    Device.pump()
  }

  /** Presses a notification's button [button], or the notification itself. */
  fun press(n: android.service.notification.StatusBarNotification, button: Int? = null) {
    Device.press(n, button?.toString())
    Device.pump()
  }

  /** The clock the app reads. */
  fun now() = ShadowSystem.currentTimeMillis()

  /** The events sent to JavaScript since the last look. */
  fun events(): List<Pair<String, Any?>> = MainActivity.appContext!!.events.let { synchronized(it) { it.toList().also { _ -> it.clear() } } }
}
