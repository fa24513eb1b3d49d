/*
 * Tests the AppUpdate module. startDownload queues an APK with the platform DownloadManager, and
 * getDownloadStatus reports it. installDownloaded checks the file by SHA-256 when a hash was
 * given, or by size otherwise, then checks its package and version, and only then starts the
 * installer. A local HttpServer serves APKs built with aapt from a temporary folder, and
 * Device.finishDownloads completes whatever is queued. Install answers come back as (result,
 * check) pairs.
 */
package expo.modules.appupdate

import android.content.Intent
import android.provider.Settings
import androidx.core.content.FileProvider
import com.example.reminders.AppTest
import com.example.reminders.start.Device
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest

class AppUpdateTest : AppTest() {
  /**
   * JUnit makes a new instance for each test, so each test gets its own folder.
   */
  private val dir: File = Files.createTempDirectory("apks").toFile()
  private lateinit var server: HttpServer

  /** An APK made with aapt, as the update server would publish it. */
  private fun apk(name: String, pkg: String, versionCode: Int): File {
    // A minimal manifest that sets only the package and the versionCode.
    val manifest = File(dir, "$name.d/AndroidManifest.xml").apply {
      parentFile!!.mkdirs()
      writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"$pkg\" android:versionCode=\"$versionCode\" />")
    }
    val apk = File(dir, name)
    // Needs aapt on the path and the framework resources at that location. An exit code other than
    // 0 fails the test.
    val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
      .inheritIO().start()
    assertEquals(0, aapt.waitFor())
    return apk
  }

  /**
   * Lowercase hex, two characters per byte.
   */
  private fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

  private fun url(file: File) = "http://127.0.0.1:${server.address.port}/${file.name}"

  @Before
  fun serve() {
    // FileProvider keeps its roots for the process; each test has new app folders.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // Port 0 lets the system pick a free port, which url reads back.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      val file = File(dir, exchange.requestURI.path.removePrefix("/"))
      if (file.isFile) {
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.use { it.write(file.readBytes()) }
      } else {
        // -1 sends the 404 with no body.
        exchange.sendResponseHeaders(404, -1)
      }
      exchange.close()
    }
    server.start()
  }

  @After
  fun stop() = server.stop(0)

  /** The receiver checks the finished download on a thread of its own and posts a notification. */
  private fun finishDownloadsInTheBackground() {
    // Downloads are completed while the app is in the background.
    Device.setForeground(false)
    Device.finishDownloads(false)
    Device.pump()
    // Waits up to 100 × 50 ms, or five seconds, for the receiver's thread to post a notification.
    repeat(100) { if (Device.notifications().isEmpty()) Thread.sleep(50) }
  }

  /**
   * The argument is the installed versionCode that the download is compared with.
   */
  private fun status(installed: Int) = call("AppUpdate", "getDownloadStatus", installed) as Map<*, *>

  /**
   * Installs as if version 1 were installed.
   */
  private fun install(allowPrompt: Boolean = false) = (call("AppUpdate", "installDownloaded", 1, allowPrompt) as Map<*, *>).let { it["result"] to it["check"] }

  @Test
  fun aDownloadIsQueuedOnceAndReportedUntilItIsInstalled() {
    val apk = apk("app-5.apk", "com.example.reminders", 5)
    call("AppUpdate", "startDownload", url(apk), 5, "1.5", sha256(apk))
    call("AppUpdate", "startDownload", url(apk), 5, "1.5", sha256(apk))
    // A second identical start does not queue a second request.
    assertEquals(1, shadowOf(app.getSystemService(android.app.DownloadManager::class.java)).requestCount)
    assertEquals("running", status(1)["state"])
    // Before the download finishes there is nothing to check.
    assertEquals("notReady" to "none", install())

    finishDownloadsInTheBackground()
    assertEquals("Version 1.5 is ready", Device.notifications().single().notification.extras.getString("android.title"))
    assertEquals(mapOf("state" to "done", "versionCode" to 5, "downloadedBytes" to apk.length(), "totalBytes" to apk.length(), "reason" to null), status(1))

    // The hash matches, but installing packages is not allowed yet, so the settings screen for it
    // opens.
    assertEquals("needsPermission" to "sha256", install(allowPrompt = true))
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Device.lastStarted?.action)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals("launched" to "sha256", install())
    val intent: Intent = Device.lastStarted!!
    assertEquals("application/vnd.android.package-archive", intent.type)
    // The installer gets a content URI whose bytes are the served APK, and the ready notification
    // is gone.
    assertArrayEquals(apk.readBytes(), app.contentResolver.openInputStream(intent.data!!)!!.readBytes())
    assertEquals(listOf<Any>(), Device.notifications())
    // Once this version is installed, the download is stale and cleared.
    assertEquals("idle", status(5)["state"])
    assertFalse(File(app.getExternalFilesDir("Download"), "twnkle-5.apk").exists())
  }

  @Test
  fun aCorruptDownloadRaisesTheLaunchNotificationInTheBackground() {
    // 100 bytes, from 0 to 99, that do not form an APK. No hash is given.
    val bad = File(dir, "bad.apk").apply { writeBytes(ByteArray(100) { it.toByte() }) }
    call("AppUpdate", "startDownload", url(bad), 6, "1.6", null)
    finishDownloadsInTheBackground()
    assertEquals("The update could not be installed", Device.notifications().single().notification.extras.getString("android.title"))
    // The failure reports 0 bytes downloaded out of 100, with the reason "corrupt".
    assertEquals(mapOf("state" to "failed", "versionCode" to 6, "downloadedBytes" to 0L, "totalBytes" to 100L, "reason" to "corrupt"), status(1))
  }

  @Test
  fun installChecksTheHashOrTheSizeThenThePackageAndVersion() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    val good = apk("app-6.apk", "com.example.reminders", 6)
    fun download(file: File, version: Int, sha: String?) {
      call("AppUpdate", "startDownload", url(file), version, "1.$version", sha)
      Device.finishDownloads(true)
    }
    // The hash "00" cannot match, so the file is deleted and reported as corrupt.
    download(good, 6, "00")
    assertEquals("corrupt" to "sha256", install())
    assertEquals("corrupt", status(1)["reason"])
    assertFalse(File(app.getExternalFilesDir("Download"), "twnkle-6.apk").exists())

    download(good, 6, null)
    // Without a hash, the size check passes and the installer starts.
    assertEquals("launched" to "size", install())
    download(good, 7, null)
    // The same file announced as version 7 is rejected, since it holds version 6.
    assertEquals("corrupt" to "size", install())
    download(apk("other-8.apk", "org.other.app", 8), 8, null)
    // An APK from another package is rejected.
    assertEquals("corrupt" to "size", install())

    download(good, 9, null)
    status(1)
    File(app.getExternalFilesDir("Download"), "twnkle-9.apk").delete()
    // With the downloaded file deleted, no check is run.
    assertEquals("missing" to "none", install())
  }

  @Test
  fun aDownloadForgottenByTheSystemCountsWhileItsFileIsComplete() {
    val good = apk("app-6.apk", "com.example.reminders", 6)
    call("AppUpdate", "startDownload", url(good), 6, "1.6", null)
    Device.finishDownloads(true)
    assertEquals("done", status(1)["state"])
    // The platform forgets download 0.
    app.getSystemService(android.app.DownloadManager::class.java).remove(0)
    // The status still reads done while the file is complete.
    assertEquals("done", status(1)["state"])
    // One extra byte makes the size differ, so the download is no longer counted.
    File(app.getExternalFilesDir("Download"), "twnkle-6.apk").appendText("x")
    assertEquals("idle", status(1)["state"])
  }
}
