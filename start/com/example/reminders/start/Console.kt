// The start: the app's native side under Robolectric, with this console in place of the
// JavaScript side and the user. Each line `Module.function [json args]` calls the real module;
// lines starting with ':' do what the OS and the user do (README lists them).
package com.example.reminders.start

import android.content.Intent
import com.example.reminders.MainActivity
import expo.modules.kotlin.Promise
import org.json.JSONArray
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Console {
  private val app get() = RuntimeEnvironment.getApplication()

  @Test
  fun run() {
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
      ShadowLooper.idleMainLooper()
    }
  }

  /** Starts the app as the launcher does, unless it runs already. */
  private fun runtime() = MainActivity.appContext ?: run {
    Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    MainActivity.appContext!!
  }

  /** Values of the last results that were objects, for `$name` in later lines. */
  private val vars = HashMap<String, Any?>()

  private fun call(line: String) {
    val target = line.substringBefore(' ')
    val text = Regex("\\$(\\w+)").replace(line.substringAfter(' ', "")) { json(vars[it.groupValues[1]]) }
    val args = plain(JSONArray("[$text]")) as List<*>
    runtime().call(target.substringBefore('.'), target.substringAfter('.'), args, Promise { value, error ->
      (value as? Map<*, *>)?.forEach { (k, v) -> vars[k.toString()] = v }
      println(if (error != null) "$target -> error ${error.code}: ${error.message}" else "$target -> ${json(value)}")
    })
  }

  private fun host(words: List<String>) {
    when (words[0]) {
      "events" -> {
        val events = runtime().events
        events.forEach { (name, body) -> println("event $name ${json(body)}") }
        if (events.isEmpty()) println("no events")
        events.clear()
      }
      "files" -> File(app.filesDir, words.getOrElse(1) { "" }).walkTopDown().filter { it.isFile }
        .forEach { println("${it.relativeTo(app.filesDir)} ${it.length()} bytes") }
      else -> println("unknown host line :${words[0]}")
    }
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
      else -> JSONObject.wrap(value)?.toString() ?: value.toString()
    }
  }
}
