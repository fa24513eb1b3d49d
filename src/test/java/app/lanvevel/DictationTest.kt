/*
 * Tests the LanveVel dictation module against a local HTTP server that serves model files from
 * memory. Downloads are checked for progress, checksums, resumption with a Range header,
 * cancellation, free space and selection, and then a session runs on a generated WAV recording.
 * The server can be held back by gate or made to send half a file by cutShort, and each test
 * starts from a reset manager. waitForDownload and sessionEvents poll the module every 25 ms for
 * up to 5 seconds.
 */
package app.lanvevel

import com.example.reminders.AppTest
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import kotlin.math.sin

class DictationTest : AppTest() {
  private lateinit var server: HttpServer
  private val files = HashMap<String, ByteArray>()
  /**
   * Each request's Range header in order, null when the request had none.
   */
  private val ranges = mutableListOf<String?>()
  /** When set, the server stops halfway through a file. */
  @Volatile private var cutShort = false
  /** When set, the server waits for it before it answers. */
  @Volatile private var gate: CountDownLatch? = null

  @Before
  fun serve() {
    // An arm64 native library directory makes the device count as supported; the last test
    // switches it to show the opposite.
    app.applicationInfo.nativeLibraryDir = File(app.applicationInfo.dataDir, "lib/arm64").path
    LanveVelManager.reset()
    // The tokens file is 32 bytes and model.bin is 600000, so a download of both totals 600032.
    files["tokens.txt"] = "hello\nworld\nmilk\nbread\ncall\nmom\n".toByteArray()
    files["model.bin"] = ByteArray(600_000) { (it * 7 % 251).toByte() }
    // Port 0 lets the system pick a free port, which entry puts into each file's URL.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      gate?.await()
      val body = files[exchange.requestURI.path.removePrefix("/")]!!
      val range = exchange.requestHeaders.getFirst("Range")
      ranges += range
      // Only the form bytes=N- is parsed; with no header the response starts at 0.
      val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
      // The shortened length is also declared, so the client sees a complete but short response,
      // for example 300000 bytes of model.bin from offset 0.
      val length = if (cutShort) (body.size - from) / 2 else body.size - from
      // A resumed request is answered with 206.
      exchange.sendResponseHeaders(if (from > 0) 206 else 200, length.toLong())
      exchange.responseBody.use { out -> out.write(body, from, length) }
    }
    server.start()
  }

  @After
  fun stop() {
    // Opening the gate lets a held handler finish before the server stops; the test then waits for
    // any download to leave running or verifying.
    gate?.countDown()
    server.stop(0)
    waitForDownload()
  }

  /**
   * sha replaces the real checksum so that a test can supply a wrong one.
   */
  private fun entry(id: String, vararg names: String, sha: (String) -> String = ::sha256) = JSONObject()
    .put("id", id).put("version", "1").put("nameZh", "小模型").put("nameEn", "Tiny").put("langs", JSONArray().put("en"))
    .put("totalBytes", names.sumOf { files[it]!!.size }).put("files", JSONArray(names.map {
      JSONObject().put("name", it).put("bytes", files[it]!!.size).put("sha256", sha(it)).put("url", "http://127.0.0.1:${server.address.port}/$it")
    })).toString()

  private fun sha256(name: String) = MessageDigest.getInstance("SHA-256").digest(files[name]).joinToString("") { "%02x".format(it) }

  private fun state() = call("LanveVel", "getState") as Map<*, *>

  private fun download() = state()["download"] as Map<*, *>

  private fun waitForDownload(): Map<*, *> {
    // 200 polls 25 ms apart give a download up to 5 seconds to leave running or verifying.
    repeat(200) {
      val d = download()
      if (d["state"] != "running" && d["state"] != "verifying") return d
      Thread.sleep(25)
    }
    error("download did not end")
  }

  private fun install(id: String) {
    call("LanveVel", "startDownload", entry(id, "tokens.txt", "model.bin"))
    assertEquals("done", waitForDownload()["state"])
  }

  @Test
  fun aModelIsDownloadedVerifiedInstalledAndSelected() {
    assertEquals(mapOf("supported" to true, "selected" to null, "installed" to listOf<Any>(),
      "download" to mapOf("state" to "idle", "modelId" to null, "downloadedBytes" to 0.0, "totalBytes" to 0.0, "error" to null)), state())
    // The held server keeps the first download running while a second one is tried.
    gate = CountDownLatch(1)
    assertEquals(true, call("LanveVel", "startDownload", entry("tiny-en", "tokens.txt", "model.bin")))
    // A download that is already running refuses another.
    assertEquals(false, call("LanveVel", "startDownload", entry("other", "tokens.txt")))
    assertEquals("running", download()["state"])
    gate!!.countDown()
    assertEquals(mapOf("state" to "done", "modelId" to "tiny-en", "downloadedBytes" to 600_032.0, "totalBytes" to 600_032.0, "error" to null), waitForDownload())
    // The first installed model becomes the selection when none is set.
    assertEquals("tiny-en", state()["selected"])
    assertEquals(listOf(mapOf("id" to "tiny-en", "version" to "1", "nameZh" to "小模型", "nameEn" to "Tiny", "langs" to listOf("en"), "totalBytes" to 600_032.0)), state()["installed"])
    // clearDownload returns the download state to idle.
    call("LanveVel", "clearDownload")
    assertEquals("idle", download()["state"])
  }

  @Test
  fun badEntriesAndChecksumsFail() {
    call("LanveVel", "startDownload", "{not json")
    // The error is already set when startDownload returns, so no wait is needed.
    assertEquals("bad_entry", download()["error"])
    // An id containing ../ is refused like bad JSON.
    call("LanveVel", "startDownload", entry("../up", "tokens.txt"))
    assertEquals("bad_entry", download()["error"])
    call("LanveVel", "startDownload", entry("sums", "tokens.txt") { "00" })
    // A wrong checksum fails the download, and nothing is installed.
    assertEquals(mapOf("state" to "failed", "error" to "checksum"), waitForDownload().filterKeys { it == "state" || it == "error" })
    assertEquals(listOf<Any>(), state()["installed"])
  }

  @Test
  fun anInterruptedDownloadResumesWhereItStoppedThoughAModelNamedByItsPrefixGoes() {
    cutShort = true
    call("LanveVel", "startDownload", entry("tiny-en", "model.bin"))
    // Only half of model.bin arrives, so the download fails with network.
    assertEquals("network", waitForDownload()["error"])
    cutShort = false
    // Deleting the model named tiny reports true, yet the partial tiny-en download survives,
    // because the retry asks for bytes=300000-.
    assertEquals(true, call("LanveVel", "deleteModel", "tiny"))
    call("LanveVel", "startDownload", entry("tiny-en", "model.bin"))
    assertEquals("done", waitForDownload()["state"])
    // The first request has no Range header; the retry starts after the 300000 bytes already kept.
    assertEquals(listOf(null, "bytes=300000-"), ranges)
  }

  @Test
  fun aCancelledDownloadLeavesNothingBehind() {
    gate = CountDownLatch(1)
    call("LanveVel", "startDownload", entry("tiny-en", "tokens.txt", "model.bin"))
    // Cancelled while the server still holds the request.
    call("LanveVel", "cancelDownload")
    gate!!.countDown()
    assertEquals("canceled", waitForDownload()["state"])
    // The temporary folder, named by id and version, is removed.
    assertFalse(File(app.noBackupFilesDir, "asr/tmp/tiny-en_1").exists())
    assertEquals(listOf<Any>(), state()["installed"])
  }

  @Test
  fun aDownloadNeedsRoomForItsFilesAndAMargin() {
    // The registered stats leave too little room even for the 32-byte tokens file, so the download
    // fails with no_space.
    ShadowStatFs.registerStats(app.noBackupFilesDir, 100, 10, 10)
    call("LanveVel", "startDownload", entry("tiny-en", "tokens.txt"))
    assertEquals("no_space", waitForDownload()["error"])
  }

  @Test
  fun theSelectionFallsBackWhenItsModelGoes() {
    install("first")
    // An explicit system selection survives later installs.
    call("LanveVel", "setSelected", "system")
    install("second")
    assertEquals("system", state()["selected"])
    // Selecting a model that is not installed lets the next install replace the selection.
    call("LanveVel", "setSelected", "gone")
    install("third")
    assertEquals("third", state()["selected"])
    assertEquals(true, call("LanveVel", "deleteModel", "third"))
    // Deleting the selected model clears the selection.
    assertEquals(null, state()["selected"])
    // A path-like id is refused, so first stays installed.
    assertEquals(false, call("LanveVel", "deleteModel", "../first"))
    assertEquals(listOf("first", "second"), (state()["installed"] as List<*>).map { (it as Map<*, *>)["id"] })
  }

  /** A WAV recording: quiet, a low tone, quiet, a high tone, quiet. */
  private fun wav(): String {
    val rate = 16000
    // 1.9 seconds at 16 kHz is 30400 samples, or 19 chunks of 1600.
    val pcm = ShortArray(rate * 19 / 10)
    // The low tone is 300 Hz from 0.2 s to 0.6 s and the high tone is 900 Hz from 1.0 s to 1.4 s,
    // both at amplitude 8000.
    for (i in 3200 until 9600) pcm[i] = (8000 * sin(2 * Math.PI * 300 * i / rate)).toInt().toShort()
    for (i in 16000 until 22400) pcm[i] = (8000 * sin(2 * Math.PI * 900 * i / rate)).toInt().toShort()
    val buffer = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    // A 44-byte header: a 16-byte fmt chunk with PCM format 1, one channel, byte rate rate*2,
    // block align 2 and 16 bits, then the data size.
    buffer.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
      .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.size * 2)
    pcm.forEach { buffer.putShort(it) }
    return File(app.getExternalFilesDir(null), "speech.wav").apply { writeBytes(buffer.array()) }.path
  }

  private fun sessionEvents(): List<Pair<String, Any?>> {
    val seen = mutableListOf<Pair<String, Any?>>()
    repeat(200) {
      seen += events()
      // Events are gathered across polls until end shows up.
      if (seen.any { it.first == "end" }) return seen
      Thread.sleep(25)
    }
    error("the session did not end: $seen")
  }

  @Test
  fun aSessionHearsTheRecordingAndEnds() {
    install("tiny-en")
    call("LanveVel", "start", "tiny-en", wav())
    val events = sessionEvents()
    assertEquals("start", events.first().first)
    val levels = events.filter { it.first == "volumechange" }.map { (it.second as Map<*, *>)["value"] as Double }
    // One volumechange for each 100 ms chunk, 19 in all.
    assertEquals(19, levels.size)
    // The first chunk is silent and so reads -100; a tone at amplitude 8000 reaches about -15 dB.
    assertTrue(levels.first() == -100.0 && levels.max() > -20)
    val results = events.filter { it.first == "result" }.map { (it.second as Map<*, *>).let { r -> r["text"] to r["isFinal"] } }
    // Partials appear only when the text changes, and then the final result repeats the last
    // partial.
    assertEquals(listOf("hello" to false, "hello bread" to false, "hello bread" to true), results)
    assertEquals("end", events.last().first)
  }

  @Test
  fun stopEndsWithAResultAndAbortWithout() {
    install("tiny-en")
    val wav = wav()
    call("LanveVel", "start", "tiny-en", wav)
    // The recording is paced at 100 ms a chunk, so after 500 ms it is partway through.
    Thread.sleep(500)
    call("LanveVel", "stop")
    // The input ends before the recording does, and what was heard is the final result.
    val stopped = sessionEvents()
    assertTrue(stopped.count { it.first == "volumechange" } < 19)
    val final = stopped.last { it.first == "result" }.second as Map<*, *>
    assertEquals(true, final["isFinal"])
    assertTrue((final["text"] as String).isNotEmpty())
    call("LanveVel", "start", "tiny-en", wav)
    Thread.sleep(300)
    // The new session has started before it is aborted.
    assertEquals("start", events().first().first)
    call("LanveVel", "abort")
    Thread.sleep(300)
    // An aborted session emits neither result nor end.
    assertTrue(events().none { it.first == "result" || it.first == "end" })
  }

  @Test
  fun aSessionNeedsAnArm64DeviceAnInstalledModelAndARecordingOfTheApp() {
    install("tiny-en")
    // A one-byte file is not a WAV file.
    assertEquals("BAD_WAV", errorCode("LanveVel", "start", "tiny-en", File(app.filesDir, "x.wav").apply { writeText("x") }.path))
    // A model that is not installed gives MODEL_MISSING.
    assertEquals("MODEL_MISSING", errorCode("LanveVel", "start", "other", null))
    app.applicationInfo.nativeLibraryDir = File(app.applicationInfo.dataDir, "lib/x86_64").path
    // An x86_64 library directory makes the engine unavailable, and the state then reports the
    // device as unsupported.
    assertEquals("ENGINE_UNAVAILABLE", errorCode("LanveVel", "start", "tiny-en", null))
    assertEquals(false, state()["supported"])
  }
}
