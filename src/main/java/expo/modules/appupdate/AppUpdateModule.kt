/*
 * Exposes an Expo module named "AppUpdate" through which JavaScript drives an APK update handled
 * by AppUpdater. The flow is startDownload, then polling getDownloadStatus, then
 * installDownloaded. installDownloaded checks in order that the download is done, that it
 * verifies, and that the app may install packages, and only then launches the install intent.
 * Every installDownloaded result is a map with "result" and "check" keys.
 */
package expo.modules.appupdate

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AppUpdateModule : Module() {
  /**
   * Re-read on each access, so a lost React context fails the current call with ReactContextLost.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * Missing status or missing saved record both give the idle map (0 bytes, total -1), so
   * JavaScript always gets the same five keys; versionCode comes from the saved record, not the
   * caller.
   */
  private fun buildStatusMap(status: AppUpdater.DownloadStatus?): Map<String, Any?> {
    val record = AppUpdater.getSavedRecord(context)
    return if (status == null || record == null) {
      mapOf(
        "state" to "idle",
        "versionCode" to null,
        "downloadedBytes" to 0L,
        "totalBytes" to -1L,
        "reason" to null
      )
    } else {
      mapOf(
        "state" to status.state,
        "versionCode" to record.versionCode,
        "downloadedBytes" to status.downloaded,
        "totalBytes" to status.total,
        "reason" to status.reason
      )
    }
  }

  override fun definition() = ModuleDefinition {
    Name("AppUpdate")

    AsyncFunction("startDownload") { url: String, versionCode: Int, versionName: String, sha256: String? ->
      AppUpdater.startDownload(context, url, versionCode, versionName, sha256)
    }

    Function("getDownloadStatus") { versionCode: Int ->
      buildStatusMap(AppUpdater.getDownloadStatus(context, versionCode))
    }

    AsyncFunction("installDownloaded") { versionCode: Int, allowPrompt: Boolean ->
      val status = AppUpdater.getDownloadStatus(context, versionCode)
      // A null status also counts as not done.
      if (status?.state != "done") {
        return@AsyncFunction mapOf("result" to "notReady", "check" to "none")
      }

      val (check, detail) = AppUpdater.verifyDownload(context)
      // A missing file is reported without marking it; every other non-ok check marks the download
      // corrupt.
      if (check == "missing") {
        return@AsyncFunction mapOf("result" to "missing", "check" to detail)
      }
      if (check != "ok") {
        AppUpdater.markCorrupt(context)
        return@AsyncFunction mapOf("result" to "corrupt", "check" to detail)
      }

      // Installing needs the OS unknown-source grant; without it, optionally
      // open the system settings screen and report that permission is needed.
      val act = appContext.currentActivity
      if (!AppUpdater.canInstallApks(context)) {
        if (allowPrompt) {
          val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
          )
          // Use the foreground Activity when there is one; otherwise start
          // from the app context, which needs FLAG_ACTIVITY_NEW_TASK.
          if (act != null) {
            act.startActivity(intent)
          } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
          }
        }
        // Returned whether or not settings were opened, so JavaScript must call again after the
        // grant.
        return@AsyncFunction mapOf("result" to "needsPermission", "check" to detail)
      }

      val intent = AppUpdater.getInstallIntent(context)
        ?: return@AsyncFunction mapOf("result" to "missing", "check" to detail)
      // Prefer the foreground Activity so the install dialog opens on top
      // of our UI; fall back to the app context.
      if (act != null) {
        act.startActivity(intent)
      } else {
        context.startActivity(intent)
      }
      // Cancelled only after the install intent has been started.
      AppUpdater.cancelNotification(context)
      mapOf("result" to "launched", "check" to detail)
    }
  }
}
