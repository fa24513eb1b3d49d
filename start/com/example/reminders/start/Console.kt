// The start: the app's native side under Robolectric, with this console in place of the
// JavaScript side and the user. Each line `Module.function [json args]` calls the real module;
// lines starting with ':' do what the OS and the user do (README lists them).
package com.example.reminders.start

import android.app.NotificationManager
import android.os.Looper
import com.example.reminders.MainActivity
import expo.modules.kotlin.Promise
import org.json.JSONArray
import java.io.File
import java.time.Duration
import java.util.Date
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystem
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Console {
  private val app get() = RuntimeEnvironment.getApplication()

  @Test
  fun run() {
    Device.start()
    val input = System.`in`.bufferedReader()
    while (true) {
      val line = input.readLine()?.trim() ?: break
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      try {
        if (line.startsWith(":")) host(line.substring(1).split(Regex("\\s+"))) else call(line)
      } catch (e: Throwable) {
        println("host error: $e")
      }
      Device.pump()
    }
  }

  private val notificationManager get() = app.getSystemService(NotificationManager::class.java)

  /** "90s", "5m", "2h", "1d": a duration of the clock. */
  private fun duration(text: String): Duration {
    val n = text.dropLast(1).ifEmpty { "0" }.toLong()
    return when (text.last()) {
      's' -> Duration.ofSeconds(n)
      'm' -> Duration.ofMinutes(n)
      'h' -> Duration.ofHours(n)
      'd' -> Duration.ofDays(n)
      else -> Duration.ofMillis(text.toLong())
    }
  }

  /** Starts the app as the launcher does, unless it runs already. */
  private fun runtime() = MainActivity.appContext ?: run {
    Device.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    MainActivity.appContext!!
  }

  /** Values of the last results that were objects, for `$name` in later lines. */
  private val vars = HashMap<String, Any?>()

  private fun call(line: String) {
    val target = line.substringBefore(' ')
    // `$now` is the clock in epoch milliseconds, `$now+90s` a time from now; `$name` a value of
    // the last results that were objects, `$last` the last result, `$last.0.ts` a value inside.
    val text = Regex("\\$(\\w+)((?:\\.\\w+)*)(?:([+-])(\\w+))?").replace(line.substringAfter(' ', "")) {
      val (name, path, sign, offset) = it.destructured
      if (name != "now") return@replace json(path.split('.').drop(1).fold(vars[name]) { v, k -> (v as? Map<*, *>)?.get(k) ?: (v as? List<*>)?.getOrNull(k.toInt()) })
      val delta = if (offset.isEmpty()) 0 else duration(offset).toMillis()
      (ShadowSystem.currentTimeMillis() + if (sign == "-") -delta else delta).toString()
    }
    val args = plain(JSONArray("[$text]")) as List<*>
    // Only JavaScript unlocks the widgets, after the store confirms a purchase; none is made here.
    if (target == "Homewidget.setWidgetsUnlocked" && args.firstOrNull() == true) return println("$target -> error: no purchase was made")
    runtime().call(target.substringBefore('.'), target.substringAfter('.'), args, Promise { value, error ->
      (value as? Map<*, *>)?.forEach { (k, v) -> vars[k.toString()] = v }
      vars["last"] = value
      println(if (error != null) "$target -> error ${error.code}: ${error.message}" else "$target -> ${json(value)}")
    })
  }

  private fun host(words: List<String>) {
    val arg = words.getOrElse(1) { "" }
    when (words[0]) {
      "events" -> {
        val events = runtime().events
        synchronized(events) {
          events.forEach { (name, body) -> println("event $name ${json(body)}") }
          if (events.isEmpty()) println("no events")
          events.clear()
        }
      }
      "files" -> File(app.filesDir, arg).walkTopDown().filter { it.isFile }
        .forEach { println("${it.relativeTo(app.filesDir)} ${it.length()} bytes") }
      "advance" -> {
        shadowOf(Looper.getMainLooper()).idleFor(duration(arg))
        println("now ${Date(ShadowSystem.currentTimeMillis())}")
      }
      "wait" -> Thread.sleep(duration(arg).toMillis())
      "notifications" -> Device.notifications().forEachIndexed { i, n -> println("[$i] ${Device.describe(n)}") }
      "press" -> Device.press(Device.notifications()[arg.toInt()], words.getOrNull(2))
      "dismiss" -> Device.notifications()[arg.toInt()].let {
        it.notification.deleteIntent?.send()
        notificationManager.cancel(it.tag, it.id)
      }
      "activity" -> Device.showActivity()
      "click" -> Device.click(words.drop(1).joinToString(" "))
      "permission" -> Device.answerPermission(arg == "grant")
      "dnd" -> Device.setDnd(arg == "on")
      "boot" -> Device.boot()
      "background", "foreground" -> Device.setForeground(words[0] == "foreground")
      "widget" -> Device.showWidget(arg, words[2])
      "launchers" -> Device.showLaunchers()
      "pick" -> Device.answerPick(arg)
      "revoke" -> Device.revokeGrants()
      "downloads" -> Device.finishDownloads(arg == "silent")
      "exact-alarms" -> ShadowAlarmManager.setCanScheduleExactAlarms(arg != "off")
      "gallery" -> shadowOf(app.contentResolver).run {
        insertStatements.forEach { println("inserted ${it.contentValues.getAsString("_display_name")} into ${it.uri}") }
        deletedUris.forEach { println("deleted $it") }
      }
      "abi" -> app.applicationInfo.nativeLibraryDir = File(app.applicationInfo.dataDir, "lib/$arg").path
      "push" -> File(words[1]).copyTo(File(app.getExternalFilesDir(null), File(words[1]).name), true).let {
        vars["pushed"] = it.path
        println("pushed $it")
      }
      "photo" -> File(app.getExternalFilesDir("Pictures"), "$arg.jpg").let { file ->
        // The camera takes a picture of one colour.
        val bitmap = android.graphics.Bitmap.createBitmap(800, 600, android.graphics.Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(android.graphics.Color.parseColor(words[2]))
        file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        vars[arg] = android.net.Uri.fromFile(file).toString()
        println("photo ${vars[arg]}")
      }
      "sha256" -> vars["sha256"] = java.security.MessageDigest.getInstance("SHA-256").digest(File(arg).readBytes())
        .joinToString("") { "%02x".format(it) }.also { println("sha256 $it") }
      "install-grant" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(arg != "off")
      else -> println("unknown host line :${words[0]}")
    }
    Device.pump()
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore.runClasses(Console::class.java)
      result.failures.forEach { println(it.trace) }
      System.out.flush()
      // Robolectric's main thread is not a daemon: end the process here.
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /** JSON values as the bridge hands them to native code: objects to maps, arrays to lists, numbers to Double. */
    fun plain(value: Any?): Any? = when (value) {
      JSONObject.NULL, null -> null
      is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
      is Number -> value.toDouble()
      else -> value
    }

    fun json(value: Any?): String = when (value) {
      null -> "null"
      is String -> JSONObject.quote(value)
      is Number -> JSONObject.numberToString(value)
      else -> JSONObject.wrap(value)?.toString() ?: value.toString()
    }.replace("\\/", "/")
  }
}
