/*
 * Downloads an update APK for this app through the system DownloadManager, checks it, and offers
 * it for install, with the download's state kept as one record in a private SharedPreferences
 * file. startDownload enqueues the file into the app's external Downloads directory and saves the
 * record. getDownloadStatus and queryStatus report progress, and verifyDownload checks the
 * finished file by hash or size and then by package name and version code. getInstallIntent and
 * showInstallNotification hand the file to the installer through a FileProvider URI. clearDownload
 * wipes the download, files and record, while markCorrupt keeps the record but flags it.
 */
package expo.modules.appupdate

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.security.MessageDigest

/**
 * Holds no fields, so all state lives in preferences, DownloadManager and files, and any Context
 * of the app can be passed in.
 */
internal object AppUpdater {
  // Data helpers -------------------------------------------------------------

  private const val PREFS = "twnkle.update"

  /**
   * Serves as both the notification channel id and the notification tag. Both notifications below
   * post with tag and id 1, so each replaces the other.
   */
  private const val UPDATE_CHANNEL_ID = "twnkle.update"

  /**
   * Distinct from LAUNCH_REQUEST_CODE so the install and launch PendingIntents are kept apart
   * under FLAG_UPDATE_CURRENT.
   */
  private const val NOTIFICATION_REQUEST_CODE = 30064

  private const val LAUNCH_REQUEST_CODE = 30065

  /**
   * Every record key lives in this one file, which is why clearDownload can drop the record by
   * clearing it whole.
   */
  private fun getPrefs(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** Posts a notification that opens the app's launch activity. Does nothing without one. */
  @SuppressLint("NotificationPermission")
  fun showLaunchNotification(ctx: Context) {
    val launchIntent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
    // NEW_TASK is needed to start an activity from a non-activity context, and SINGLE_TOP reuses
    // the top instance instead of stacking another.
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    val launchPending =
      PendingIntent.getActivity(
        ctx,
        LAUNCH_REQUEST_CODE,
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or
          PendingIntent.FLAG_IMMUTABLE
      )
    val notification =
      NotificationCompat.Builder(ctx, UPDATE_CHANNEL_ID)
        .setSmallIcon(getNotificationIcon(ctx))
        .setContentTitle(ctx.getString(R.string.update_launch_title))
        .setContentText(ctx.getString(R.string.update_launch_text))
        .setAutoCancel(true)
        .setContentIntent(launchPending)
        .build()
    getNotificationManager(ctx).notify(UPDATE_CHANNEL_ID, 1, notification)
  }

  @SuppressLint("NotificationPermission")
  fun showInstallNotification(ctx: Context) {
    // A record is needed for the version name in the title, and no notification is posted when
    // there is no install intent, for example when the APK file is gone.
    val record = getSavedRecord(ctx) ?: return
    val intent = getInstallIntent(ctx) ?: return
    val pendingIntent =
      PendingIntent.getActivity(
        ctx,
        NOTIFICATION_REQUEST_CODE,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or
          PendingIntent.FLAG_IMMUTABLE
      )
    val notification =
      NotificationCompat.Builder(ctx, UPDATE_CHANNEL_ID)
        .setSmallIcon(getNotificationIcon(ctx))
        .setContentTitle(
          ctx.getString(
            R.string.update_install_title,
            record.versionName
          )
        ).setContentText(ctx.getString(R.string.update_install_text))
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .build()
    getNotificationManager(ctx).notify(UPDATE_CHANNEL_ID, 1, notification)
  }

  fun cancelNotification(ctx: Context) {
    val manager =
      ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Unlike getNotificationManager, this does not register the channel first.
    manager.cancel(UPDATE_CHANNEL_ID, 1)
  }

  // Whether this process is currently in the foreground.
  fun isAppInForeground(): Boolean {
    val info = ActivityManager.RunningAppProcessInfo()

    // Fills info with the memory state of the calling process only.
    ActivityManager.getMyMemoryState(info)

    // Importance numbers shrink as a process becomes more visible, so visible-but-not-foreground
    // states compare greater and give false.
    return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  }

  /**
   * Matches the names getApkFile builds, such as twnkle-42.apk, for every version, not just the
   * recorded one.
   */
  private fun isUpdateApk(file: File): Boolean = file.name.startsWith("twnkle-") && file.name.endsWith(".apk")

  private fun getDownloadManager(ctx: Context): DownloadManager {
    return ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
  }

  private fun getNotificationIcon(ctx: Context): Int {
    // Prefer the app's notification_icon drawable, otherwise fall back to the standard Android
    // download icon.
    val id =
      ctx.resources.getIdentifier(
        "notification_icon",
        "drawable",
        ctx.packageName
      )
    // getIdentifier returns 0 when no such drawable exists.
    return if (id != 0) {
      id
    } else {
      android.R.drawable.stat_sys_download_done
    }
  }

  private fun getNotificationManager(ctx: Context): NotificationManager {
    val manager =
      ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Passing the existing channel's importance keeps re-registration from overriding it, while
    // name and description are refreshed from resources on each call.
    val existing = manager.getNotificationChannel(UPDATE_CHANNEL_ID)
    val channel =
      NotificationChannel(
        UPDATE_CHANNEL_ID,
        ctx.getString(R.string.update_channel_name),
        existing?.importance ?: NotificationManager.IMPORTANCE_DEFAULT
      )
    channel.description =
      ctx.getString(R.string.update_channel_description)
    manager.createNotificationChannel(channel)
    return manager
  }

  /** Is this APK file a package of this app with version code `versionCode`? */
  private fun isApkForVersion(
    ctx: Context,
    file: File,
    versionCode: Int
  ): Boolean {
    // Returns false when the file cannot be parsed as an APK.
    val info =
      ctx.packageManager.getPackageArchiveInfo(
        file.absolutePath,
        0
      ) ?: return false
    // Both must match, so an APK of another app or of another version code is rejected even if its
    // hash or size passed.
    return info.packageName ==
      ctx.packageName &&
      PackageInfoCompat.getLongVersionCode(info) == versionCode.toLong()
  }

  private fun computeSha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(1 shl 16)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Produces 64 lowercase hex characters. verifyDownload compares by plain string equality, so
    // the stored hash must be in this same form to match.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  /**
   * Null when external storage is unavailable. The name depends only on the version code, so
   * startDownload and later lookups resolve the same path.
   */
  private fun getApkFile(
    context: Context,
    versionCode: Int
  ): File? =
    context
      .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
      ?.let { dir -> File(dir, "twnkle-$versionCode.apk") }

  // Actions ------------------------------------------------------------------

  fun canInstallApks(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

  fun clearDownload(ctx: Context) {
    val record = getSavedRecord(ctx)

    // A downloadId of -1 means there is no active download, as written by markCorrupt.
    if (record != null && record.downloadId >= 0) {
      getDownloadManager(ctx).remove(record.downloadId)
    }
    // Sweep any twnkle-<versionCode>.apk files.
    val dir =
      ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    if (dir != null) {
      // listFiles can return null on an I/O error, in which case nothing is swept.
      for (file in dir.listFiles { it -> isUpdateApk(it) } ?: arrayOf()) {
        file.delete()
      }
    }

    // commit writes synchronously, so a getSavedRecord right after sees no record.
    getPrefs(ctx).edit().clear().commit()

    cancelNotification(ctx)
  }

  /**
   * Construct an intent to kick off installation of the downloaded APK. It is up to the caller to
   * make sure that the precondition "we actually have a ready-to-install APK" holds.
   */
  fun getInstallIntent(ctx: Context): Intent? {
    // Needs a record, an available directory and an existing file, but does not verify the file's
    // contents.
    val record = getSavedRecord(ctx) ?: return null
    val file = getApkFile(ctx, record.versionCode) ?: return null
    if (!file.exists()) return null

    // Content URI served under the "<package>.twnkleupdate" authority.
    val fileUri = FileProvider.getUriForFile(ctx, ctx.packageName + ".twnkleupdate", file)

    // The read-URI grant lets the installer open the content URI, and NEW_TASK is needed because
    // the caller may not be an activity.
    return Intent(Intent.ACTION_VIEW)
      .setDataAndType(fileUri, "application/vnd.android.package-archive")
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }

  /**
   * Keeps versionCode and the other fields so getDownloadStatus reports "failed"/"corrupt", and
   * startDownload for the same version re-downloads because corrupt is set. Setting downloadId to
   * -1 makes queryStatus return null for it.
   */
  fun markCorrupt(ctx: Context) {
    val record = getSavedRecord(ctx) ?: return
    if (record.downloadId >= 0) {
      getDownloadManager(ctx).remove(record.downloadId)
    }
    getApkFile(ctx, record.versionCode)?.delete()
    getPrefs(ctx)
      .edit()
      .putLong("downloadId", -1L)
      .putBoolean("corrupt", true)
      .commit()
  }

  // Download lifecycle ------------------------------------------------------

  fun queryStatus(ctx: Context, id: Long): DownloadStatus? {
    // Negative ids mark "no download" in the record.
    if (id < 0) return null
    val cursor =
      getDownloadManager(ctx).query(DownloadManager.Query().setFilterById(id)) ?: return null
    // use closes the cursor on every return path. An unknown id yields an empty cursor and null.
    return cursor.use(fun(cursor): DownloadStatus? {
      if (!cursor.moveToFirst())
        return null
      val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
      val downloaded =
        cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
      val total =
        cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
      val reason =
        cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
      // Any other status, such as pending, counts as running. Failed and paused carry
      // DownloadManager's reason code prefixed with "dm:". total can be -1 before the size is
      // known.
      return when (status) {
        DownloadManager.STATUS_SUCCESSFUL ->
          DownloadStatus("done", downloaded, total, null)

        DownloadManager.STATUS_FAILED ->
          DownloadStatus("failed", downloaded, total, "dm:$reason")

        DownloadManager.STATUS_PAUSED ->
          DownloadStatus("paused", downloaded, total, "dm:$reason")

        else -> DownloadStatus("running", downloaded, total, null)
      }
    })
  }

  fun getSavedRecord(ctx: Context): DownloadRecord? {
    val prefs = getPrefs(ctx)
    // versionCode is written by every startDownload and removed by clearDownload, so its presence
    // marks a record.
    if (!prefs.contains("versionCode")) return null
    return DownloadRecord(
      prefs.getLong("downloadId", -1L),
      prefs.getInt("versionCode", 0),
      prefs.getString("versionName", "") ?: "",
      prefs.getString("sha256", null),
      prefs.getLong("totalBytes", -1L),
      prefs.getBoolean("corrupt", false)
    )
  }

  fun startDownload(
    ctx: Context,
    url: String,
    versionCode: Int,
    versionName: String,
    sha256: String?
  ) {
    val record = getSavedRecord(ctx)
    // Leaves an existing download alone when it is for the same version, not corrupt, and
    // DownloadManager still reports it as running, paused or done. A failed or forgotten download
    // falls through and restarts.
    if (record != null &&
      record.versionCode == versionCode &&
      !record.corrupt
    ) {
      val status = queryStatus(ctx, record.downloadId)
      if (status != null && status.state != "failed") return
    }
    // Sweep stale state first.
    clearDownload(ctx)
    // The old state has already been cleared when this throws, so the record is gone.
    val file = getApkFile(ctx, versionCode) ?: throw IllegalStateException("external files dir unavailable")
    val request =
      DownloadManager
        .Request(Uri.parse(url))
        .setTitle("Twnkle $versionName")
        .setDescription(
          ctx.getString(R.string.update_download_description)
        )
        .setMimeType("application/vnd.android.package-archive")
        .setNotificationVisibility(
          DownloadManager.Request.VISIBILITY_VISIBLE
        ).setDestinationInExternalFilesDir(
          ctx,
          Environment.DIRECTORY_DOWNLOADS,
          file.name
        )
    // The record is written after enqueue so it holds the real id. totalBytes starts at -1 until
    // getDownloadStatus sees a finished download.
    val id = getDownloadManager(ctx).enqueue(request)
    getPrefs(ctx)
      .edit()
      .putLong("downloadId", id)
      .putInt("versionCode", versionCode)
      .putString("versionName", versionName)
      .putString("sha256", sha256)
      .putLong("totalBytes", -1L)
      .putBoolean("corrupt", false)
      .commit()
  }

  // Verification -------------------------------------------------------------

  /**
   * Status of the saved download, or null when there is no download newer than `versionCode`.
   * A download marked corrupt is reported as failed.
   */
  fun getDownloadStatus(
    ctx: Context,
    versionCode: Int
  ): DownloadStatus? {
    val record = getSavedRecord(ctx) ?: return null
    // For example, versionCode 42 with a record for 43 keeps going, but versionCode 43 clears the
    // record and returns null.
    if (versionCode >= record.versionCode) {
      clearDownload(ctx)
      return null
    }
    if (record.corrupt) {
      // Reports 0 downloaded bytes because the file was deleted by markCorrupt.
      return DownloadStatus(
        "failed",
        0,
        record.totalBytes,
        "corrupt"
      )
    }
    val status = queryStatus(ctx, record.downloadId)
    if (status == null) {
      // DownloadManager no longer knows the download. If the complete
      // file is still on disk, treat it as done, otherwise treat it as
      // absent.
      val file = getApkFile(ctx, record.versionCode)
      // totalBytes is only positive after a "done" status was stored, and the file length must
      // match it exactly. Anything else clears the record.
      if (file != null && file.exists() && record.totalBytes > 0) {
        if (file.length() == record.totalBytes) {
          return DownloadStatus(
            "done",
            record.totalBytes,
            record.totalBytes,
            null
          )
        }
      }
      clearDownload(ctx)
      return null
    }
    // Storing the size lets the branch above recognize a complete file after DownloadManager
    // forgets it, and gives verifyDownload a size to check.
    if (status.state == "done" && status.total > 0 && status.total !=
      record.totalBytes
    ) {
      getPrefs(ctx)
        .edit()
        .putLong("totalBytes", status.total)
        .commit()
    }
    return status
  }

  /** Checks the downloaded APK; returns the result and the check that was used. */
  fun verifyDownload(ctx: Context): Pair<String, String> {
    // Returns a pair of result ("ok", "corrupt" or "missing") and the check used ("sha256", "size"
    // or "none"). It does not call markCorrupt itself.
    val record = getSavedRecord(ctx) ?: return "missing" to "none"
    val file = getApkFile(ctx, record.versionCode)
    if (file == null || !file.exists()) return "missing" to "none"
    val sha = record.sha256
    val checkedBy: String
    // A stored hash takes precedence, and size is checked only when no hash was given.
    if (sha != null) {
      checkedBy = "sha256"
      if (computeSha256(file) != sha) return "corrupt" to "sha256"
    } else {
      // Uses the stored size, else DownloadManager's total, else -1 when neither is known.
      val expected =
        if (record.totalBytes > 0) {
          record.totalBytes
        } else {
          queryStatus(ctx, record.downloadId)?.total ?: -1L
        }
      checkedBy = "size"
      // With no known size the file cannot be checked, so it is reported corrupt.
      if (expected <= 0) return "corrupt" to "none"
      if (file.length() != expected) return "corrupt" to "size"
    }
    // Runs after a passing hash or size check. The returned check name still reports that earlier
    // check.
    val ok =
      if (isApkForVersion(
          ctx,
          file,
          record.versionCode
        )
      ) {
        "ok"
      } else {
        "corrupt"
      }
    return ok to checkedBy
  }

  /**
   * Mirrors the preference keys. downloadId -1 means no active download, totalBytes -1 means
   * unknown, and versionName falls back to "" when missing.
   */
  data class DownloadRecord(
    val downloadId: Long,
    val versionCode: Int,
    val versionName: String,
    val sha256: String?,
    val totalBytes: Long,
    val corrupt: Boolean
  ) {
    override fun toString(): String =
      "Saved(downloadId=$downloadId, versionCode=$versionCode, versionName=$versionName, " +
        "sha256=$sha256, totalBytes=$totalBytes, corrupt=$corrupt)"
  }

  /**
   * Download state ("running", "paused", "done" or "failed") with byte counts and an optional
   * reason.
   */
  data class DownloadStatus(
    val state: String,
    val downloaded: Long,
    val total: Long,
    val reason: String?
  ) {
    /**
     * Uses the state strings set by queryStatus and getDownloadStatus.
     */
    override fun toString(): String =
      "Status(state=$state, downloaded=$downloaded, total=$total, reason=$reason)"
  }
}
