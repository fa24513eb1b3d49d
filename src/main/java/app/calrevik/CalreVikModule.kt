/*
 * Exposes an Expo native module that lets JavaScript pick a folder through the Storage Access
 * Framework tree picker, remember it in private preferences, and write, list, read and delete JSON
 * backups inside it. pickFolder parks the caller's promise in pendingPromise and launches the
 * picker. OnActivityResult matches the request code, takes a persistable read/write grant, saves
 * the tree URI string and resolves that promise. Every file operation goes through
 * findBackupFolder, which re-checks the saved URI against persisted write grants on each call, so
 * a revoked grant makes the folder count as unset. Until a pick succeeds, the file functions throw
 * NO_FOLDER.
 */
package app.calrevik

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.StatFs

import androidx.documentfile.provider.DocumentFile
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Preferences file that holds only the tree URI string; renaming it or TREE_URI_KEY forgets an
 * already chosen folder.
 */
private const val PREFS_NAME = "twnkle.backup"

private const val TREE_URI_KEY = "treeUri"

/**
 * OnActivityResult ignores results carrying any other request code, so they pass through
 * untouched.
 */
private const val PICK_FOLDER_REQUEST = 31265

/**
 * Only listBackups applies this suffix; writeBackup does not append it, so a name written without
 * ".json" is not listed.
 */
private const val BACKUP_EXT = ".json"

class CalreVikModule : Module() {
  /** 正在等待用户在系统选择器里挑文件夹的那个 Promise（同一时刻只允许一个）。 */
  private var pendingPromise: Promise? = null

  /**
   * Resolved again on every access, and throws ReactContextLost whenever appContext.reactContext yields null.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private val preferences: SharedPreferences
    get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  /**
   * 读出已记住的 treeUri，并把它换成一个文档句柄。
   *
   * 对这个文件夹已没有可写的持久授权、文件夹不存在或不是目录时，视作“未设置”，返回 null。
   */
  private fun findBackupFolder(): DocumentFile? {
    val rawUri = preferences.getString(TREE_URI_KEY, null) ?: return null
    val treeUri = Uri.parse(rawUri)
    // A read-only grant does not count, so a folder that is readable but not writable is treated
    // as unset.
    val granted = context.contentResolver.persistedUriPermissions.any {
      it.uri == treeUri && it.isWritePermission
    }
    if (!granted) return null
    // The handle is kept only when both checks on it pass; otherwise the result is null.
    return DocumentFile.fromTreeUri(context, treeUri)?.takeIf { it.exists() && it.isDirectory }
  }

  private fun requireBackupFolder(): DocumentFile =
    findBackupFolder() ?: throw CodedException("NO_FOLDER", "还没有选择备份文件夹", null)

  override fun definition() = ModuleDefinition {
    Name("CalreVik")

    // ---------------------------------------------------------------------
    // “已登录”指：用户选过一个仍有可写持久授权的备份文件夹（= SAF 的 treeUri）。
    // ---------------------------------------------------------------------

    Function("isSignedIn") { findBackupFolder() != null }

    // 应用数据目录所在分区的可用字节数，读取失败时返回 -1。
    Function("freeDiskBytes") {
      try {
        // Converted to Double for the JS bridge, which stays exact for any byte count below 2^53.
        StatFs(context.filesDir.path).availableBytes.toDouble()
      } catch (_: Throwable) {
        -1.0
      }
    }

    AsyncFunction("isAvailable") {
      // A missing folder resolves false instead of throwing.
      findBackupFolder()?.let { folder -> folder.canWrite() } ?: false
    }

    // 打开系统的文件夹选择器，结果在 OnActivityResult 里处理。
    AsyncFunction("pickFolder") { promise: Promise ->
      val activity = appContext.currentActivity
        ?: throw CodedException("NO_ACTIVITY", "没有可用的 Activity", null)

      // 同一个 ActivityResult 请求码只允许一个悬而未决的 Promise——被新的一次选择取代时，
      // 把上一次以“取消”收尾，免得它的引用永远悬着。
      pendingPromise?.reject(CodedException("CANCELLED", "被新的选择请求取代", null))
      // Stored before launching the picker so the later result can find it.
      pendingPromise = promise

      val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
        addFlags(
          Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        )
      }
      // Returns without settling the promise; OnActivityResult settles it.
      activity.startActivityForResult(intent, PICK_FOLDER_REQUEST)
    }

    OnActivityResult { _, payload ->
      if (payload.requestCode != PICK_FOLDER_REQUEST) return@OnActivityResult
      val promise = pendingPromise ?: return@OnActivityResult
      // Cleared before any branch, so a second result with the same code cannot settle the promise
      // again.
      pendingPromise = null

      val treeUri = payload.data?.data
      if (payload.resultCode != Activity.RESULT_OK || treeUri == null) {
        // 取消选择（或系统返回了一个没有 URI 的结果）——这不是错误，告诉 JS 一个“没选成”即可。
        promise.resolve(false)
        return@OnActivityResult
      }

      // Makes the grant outlive a restart; without it the check in findBackupFolder would fail
      // after the app is relaunched.
      context.contentResolver.takePersistableUriPermission(
        treeUri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
      )
      // Saved before resolving true, so a following isSignedIn call reads the new URI.
      preferences.edit().putString(TREE_URI_KEY, treeUri.toString()).apply()
      promise.resolve(true)
    }

    // ---------------------------------------------------------------------
    // JSON 备份：直接写到用户所选文件夹里名为 <name> 的文件。
    // ---------------------------------------------------------------------

    AsyncFunction("writeBackup") { name: String, content: String ->
      val folder = requireBackupFolder()
      // The first lookup's result is reused; the second call runs only when it is null, and null
      // from both throws WRITE_FAILED.
      val target = folder.findFile(name) ?: folder.createFile("application/json", name)
        ?: throw CodedException("WRITE_FAILED", "无法在备份文件夹里创建 $name", null)
      val contentResolver = context.contentResolver
      // "wt" = 先清空再写，免得新内容比旧内容短时留下旧内容的尾巴。
      contentResolver.openOutputStream(target.uri, "wt")?.use { stream ->
        stream.write(content.toByteArray(Charsets.UTF_8))
      } ?: throw CodedException("WRITE_FAILED", "无法打开 $name 写入", null)
      target.lastModified().toDouble()
    }

    AsyncFunction("listBackups") {
      // A null name is compared as an empty string, so it never matches the suffix.
      requireBackupFolder().listFiles()
        .filter { it.isFile && (it.name ?: "").endsWith(BACKUP_EXT) }
        .map { file ->
          mapOf(
            "name" to (file.name ?: ""),
            "modifiedAt" to file.lastModified().toDouble(),
            "size" to file.length().toDouble(),
            // SAF 文档没有“还在云端”的状态，这里总是 true。
            "downloaded" to true
          )
        }
    }

    AsyncFunction("readBackup") { name: String ->
      val file = requireBackupFolder().findFile(name)
        ?: throw CodedException("NOT_FOUND", "备份文件 $name 不存在", null)
      // The whole file is read into memory and decoded as UTF-8, the same encoding writeBackup
      // uses.
      context.contentResolver.openInputStream(file.uri)?.use { stream ->
        stream.readBytes().toString(Charsets.UTF_8)
      } ?: throw CodedException("READ_FAILED", "无法读取 $name", null)
    }

    // Resolves false when the name has no match; a missing folder still throws NO_FOLDER.
    AsyncFunction("deleteBackup") { name: String ->
      requireBackupFolder().findFile(name)?.delete() ?: false
    }
  }
}
