/*
 * Manages on-device speech recognition models under no-backup storage: it validates ids, lists
 * installed models, keeps the selected recognizer in shared preferences, and downloads and
 * installs new models. start validates an entry and launches a background thread that runs
 * runInstall. runInstall checks free space, downloads each file into a resumable .part file
 * through downloadFile, verifies its SHA-256, and then renames the staging directory into models.
 * Progress and outcome are kept in singleton volatile fields. getStatus reads them, cancel raises
 * a flag that the download loop polls, and reset clears them once no download is active.
 */
package app.lanvevel

import android.content.Context
import android.os.Process
import android.os.StatFs
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** 本地语音识别的模型管理器：安装、删除、枚举、状态。
 *  文件放在 noBackupFilesDir/asr 下：models/<id>/ 与 tmp/<id>_<version>/（id 不含 `_`，前缀相同的 id 不会互相混淆）。
 */
object LanveVelManager {

  // region 常量 / 持久化

  /** 模型 id 白名单：小写字母数字开头 + 小写字母数字连字符。
   *  拒绝 `.`/`..`/`/` 等路径穿越。仅允许 `a-z0-9-`。*/
  private const val MODEL_ID_PATTERN = "^[a-z0-9][a-z0-9-]{0,63}$"

  private const val PREFS = "twnkle.lanvevel"
  /** preference 设置值：selected 记录选中的识别方案。
   * 值：`null`=auto；`"system"`=系统识别；否则为本地模型 id。*/
  private const val SELECTED_KEY = "selected"

  private fun getAsrDir(ctx: Context) = File(ctx.noBackupFilesDir, "asr")
  private fun getModelsDir(ctx: Context) = File(getAsrDir(ctx), "models")
  private fun getTmpDir(ctx: Context) = File(getAsrDir(ctx), "tmp")
  fun getModelDir(ctx: Context, id: String) = File(getModelsDir(ctx), id)

  // endregion

  // region Status / 设备支持

  /** 汇总设备支持、已选方案、已安装模型和下载进度。*/
  fun getStatus(ctx: Context): Map<String, Any?> {
    // Only directories whose manifest passes getInstalledManifest's deep check are listed, sorted
    // by directory name. A folder with a missing or size-mismatched file is skipped silently.
    val models = getModelsDir(ctx)
    val installed = models.listFiles()?.filter { it.isDirectory }
      ?.sortedWith(ModelFileComparator())
      ?.mapNotNull { dir ->
        val m = getInstalledManifest(ctx, dir.name) ?: return@mapNotNull null
        val langsArray = m.optJSONArray("langs") ?: JSONArray()
        val langs = (0 until langsArray.length()).map { langsArray.getString(it) }
        mapOf<String, Any?>(
          "id" to m.getString("id"),
          "version" to m.getString("version"),
          "nameZh" to m.optString("nameZh"),
          "nameEn" to m.optString("nameEn"),
          "langs" to langs,
          "totalBytes" to m.optLong("totalBytes").toDouble(),
        )
      }
      ?: emptyList()

    // This map is a snapshot of fields written by the download thread. The values can come from
    // different moments of one download.
    val download = mapOf<String, Any?>(
      "state" to state,
      "modelId" to currentModelId,
      "downloadedBytes" to downloadedBytes.toDouble(),
      "totalBytes" to totalBytes.toDouble(),
      "error" to error,
    )

    return mapOf(
      "supported" to isDeviceSupported(ctx),
      "selected" to getSelectedModelId(ctx),
      "installed" to installed,
      "download" to download,
    )
  }

  /** 仅 64 位进程且原生库目录为 arm64 时支持。*/
  fun isDeviceSupported(ctx: Context): Boolean {
    // For example, a nativeLibraryDir ending in "lib/arm64" on a 64-bit process is supported. A
    // null directory becomes an empty name and yields false.
    return Process.is64Bit() && File(ctx.applicationInfo.nativeLibraryDir ?: "").name == "arm64"
  }

  // endregion

  // region I/O

  /** 删除一个本地模型安装。成功 true。校验 model id 形式、停止进行中的下载、删除
   * 模型目录、清掉相关临时目录。*/
  fun uninstall(ctx: Context, id: String): Boolean {
    // 输入校验（拒绝 `.`、`..`、`/` 等路径穿越，也拒绝空 id），放在文件系统调用之前。
    if (!Regex(MODEL_ID_PATTERN).matches(id)) return false
    // cancel only sets a flag. The download thread notices it at its next read or between files.
    if (currentModelId == id) cancel() // 停止进行中的下载
    val dir = getModelDir(ctx, id)
    // 优先改名到 trash 目录再删，改名失败则原地删除。
    val ok = if (dir.exists()) {
      // The millisecond timestamp keeps repeated uninstalls of the same id from colliding on the
      // trash name.
      val trash = File(getAsrDir(ctx), "trash-$id-${System.currentTimeMillis()}")
      if (dir.renameTo(trash)) trash.deleteRecursively() else dir.deleteRecursively()
    } else true
    // 同时清理 tmp/<id>_<version> 下载暂存目录。
    val tmp = getTmpDir(ctx)
    // Model ids cannot contain '_', so the prefix "<id>_" matches only this id's staging folders,
    // for any version.
    tmp.listFiles()?.filter { it.name.startsWith("${id}_") }?.forEach {
      it.deleteRecursively()
    }
    // Removing an uninstalled model from the selection resets it to null, which means auto.
    if (getSelectedModelId(ctx) == id) setSelectedModelId(ctx, null)
    return ok
  }

  /** 已安装模型的 manifest。不存在、文件不全或 JSON 坏返回 null。*/
  fun getInstalledManifest(ctx: Context, id: String): JSONObject? {
    val dir = getModelDir(ctx, id)
    val f = File(dir, "model.json")
    if (!f.isFile) return null
    return try {
      val m = JSONObject(f.readText())
      // 深度校验：每个文件都在且大小一致
      val files = m.getJSONArray("files")
      // all() is true for an empty array, so a manifest listing no files counts as valid.
      val allGood = (0 until files.length()).all { i ->
        val e = files.getJSONObject(i)
        val modelFile = File(dir, e.getString("name"))
        modelFile.isFile && modelFile.length() == e.getLong("bytes")
      }
      if (!allGood) return null
      m
    } catch (t: Throwable) {
      // Throwable is caught, so missing keys, wrong types and read errors all end up as null here.
      Log.w("LanveVel", "model.json 读不了：$id", t)
      null
    }
  }

  /** 已选识别方案：`null` = auto；`"system"` = 系统识别；否则为模型 id。*/
  fun getSelectedModelId(ctx: Context): String? {
    val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return p.getString(SELECTED_KEY, null)
  }

  // endregion

  // region Download / install

  fun setSelectedModelId(ctx: Context, value: String?) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
      // A null value removes the key rather than storing it, so getSelectedModelId returns null,
      // which means auto.
      if (value == null) remove(SELECTED_KEY) else putString(SELECTED_KEY, value)
      apply()
    }
  }

  // ------------------------------------------------------------------
  // 全局下载状态
  // ------------------------------------------------------------------

  @Volatile private var state = "idle"
  @Volatile private var currentModelId: String? = null
  @Volatile private var downloadedBytes = 0L
  @Volatile private var totalBytes = 0L
  @Volatile private var error: String? = null
  @Volatile private var cancelled = false
  private var downloadThread: Thread? = null

  /** 开始下载安装一个模型，在后台线程执行。
   * 已有下载在运行时返回 false；否则返回 true。
   * entryJson 无法解析或 id 不合法时置为 failed / `bad_entry`。*/
  @Synchronized
  fun start(ctx: Context, entryJson: String): Boolean {
    // Only start is @Synchronized, so two concurrent starts cannot both pass this check and spawn
    // two threads.
    if (state == "running" || state == "verifying") return false
    val entry = try {
      JSONObject(entryJson)
    } catch (_: Throwable) {
      null
    }
    // optString gives "" for a missing id, and the id pattern rejects that.
    val id = entry?.optString("id") ?: ""
    if (entry == null || !Regex(MODEL_ID_PATTERN).matches(id)) {
      // true is returned even for a rejected entry. Callers see the failure through getStatus as
      // failed/bad_entry.
      state = "failed"; error = "bad_entry"; currentModelId = null; return true
    }
    cancelled = false
    state = "running"
    currentModelId = id
    downloadedBytes = 0L
    error = null
    totalBytes = entry.optLong("totalBytes")
    val appCtx = ctx.applicationContext
    // The thread keeps the application context rather than the caller's context.
    downloadThread = Thread({ runInstall(appCtx, entry) }, "twnkle-asr-download").apply { start() }
    return true
  }

  /** 清空下载状态回到 idle。运行中 / verifying 时不动。*/
  fun reset() {
    // reset is ignored while a download or verification is active, so it cannot wipe live
    // progress.
    if (state == "running" || state == "verifying") return
    state = "idle"; currentModelId = null; downloadedBytes = 0L; totalBytes = 0L; error = null
  }

  /** 请求取消进行中的下载；仅在 running / verifying 时生效。*/
  fun cancel() {
    if (state == "running" || state == "verifying") cancelled = true
  }

  // ------------------------------------------------------------------
  // download 主链
  // ------------------------------------------------------------------

  private fun runInstall(ctx: Context, entry: JSONObject) {
    val id = entry.getString("id")
    var tmpDir: File? = null
    try {
      // 校验版本号格式
      val version = entry.getString("version")
      if (!Regex("^[A-Za-z0-9._-]{1,32}\$").matches(version)) throw AsrException("bad_entry")
      val files = entry.getJSONArray("files")
      tmpDir = File(getTmpDir(ctx), "${id}_$version")
      tmpDir.mkdirs()

      // 磁盘空间预估：剩余待下字节 + 100MB 余量
      var needed = 0L
      for (i in 0 until files.length()) {
        val e = files.getJSONObject(i)
        val final = File(tmpDir, e.getString("name"))
        val part = File(tmpDir, "${e.getString("name")}.part")
        // A finished file or partial download already in staging is subtracted. For example, a 500
        // MB file with a 200 MB .part needs 300 MB, so at least 400 MB must be free including the
        // margin.
        val done = if (final.isFile) final.length() else if (part.isFile) part.length() else 0L
        needed += e.getLong("bytes") - done
      }
      val free = try {
        StatFs(ctx.noBackupFilesDir.path).availableBytes
      } catch (_: Throwable) {
        // If StatFs fails, free space counts as unlimited and the check passes.
        Long.MAX_VALUE
      }
      if (free < needed + 100L * 1024 * 1024) throw AsrException("no_space")

      // 逐文件下载 + 校验
      var acc = 0L
      for (i in 0 until files.length()) {
        val e = files.getJSONObject(i)
        val name = e.getString("name")
        // 防路径穿越（不允许 / ..）
        if (!Regex("^[A-Za-z0-9._-]+$").matches(name) || name.startsWith(".")) throw AsrException("bad_entry")
        val expectedBytes = e.getLong("bytes")
        val sha = e.getString("sha256").lowercase()
        val url = e.getString("url")
        val final = File(tmpDir, name)
        // A staged file of the right size is hashed again. If it matches, it is counted as
        // downloaded without any network access.
        if (final.isFile && final.length() == expectedBytes) {
          if (sha256Hex(final) == sha) {
            acc += expectedBytes; downloadedBytes = acc; continue
          }
          final.delete() // 校验失败 → 删掉重下
        }

        val part = File(tmpDir, "$name.part")
        downloadFile(url, part, expectedBytes) { done ->
          downloadedBytes = acc + done
        }
        // downloadFile returns early on cancel and leaves the .part file. This line turns that
        // return into the canceled path, which deletes staging.
        if (cancelled) throw AsrException("canceled")

        // While the hash is computed, the state reports verifying. It goes back to running after
        // the rename.
        state = "verifying"
        val actual = sha256Hex(part)
        if (actual != sha) {
          part.delete()
          Log.w("LanveVel", "校验失败 $name：期望 $sha 实得 $actual")
          throw AsrException("checksum")
        }
        // The .part file becomes the final name only after its hash matches. A later resume can
        // therefore trust a final-named file of the right size after re-hashing it.
        if (!part.renameTo(final)) throw AsrException("io")
        acc += expectedBytes; downloadedBytes = acc
        state = "running"
      }

      if (cancelled) throw AsrException("canceled")

      // 落 model.json，再把暂存目录换到 models/<id>。
      File(tmpDir, "model.json").writeText(entry.toString())
      val modelDir = getModelDir(ctx, id)
      modelDir.parentFile?.mkdirs()
      // An existing install of this id, of any version, is replaced.
      if (modelDir.exists()) {
        // 先把旧版改名到 trash 再删掉；改名失败抛 io。
        val old = File(getAsrDir(ctx), "trash-$id-${System.currentTimeMillis()}")
        if (!modelDir.renameTo(old)) throw AsrException("io")
        old.deleteRecursively()
      }
      // Staging and models both sit under the asr directory, so this is a rename within the same
      // storage rather than a copy.
      if (!tmpDir.renameTo(modelDir)) throw AsrException("io")

      // An existing choice of "system", or of a model that still validates, is kept. Only a null
      // selection or a broken one switches to this install.
      val selectedId = getSelectedModelId(ctx)
      if (selectedId == null) {
        // 尚未选择：直接选中新装的模型。
        setSelectedModelId(ctx, id)
      } else if (selectedId != "system" && getInstalledManifest(ctx, selectedId) == null) {
        // 已选的模型已不在（例如被删） → 切到此次安装。
        setSelectedModelId(ctx, id)
      }
      state = "done"
      Log.i("LanveVel", "模型安装完成 $id")
    } catch (e: AsrException) {
      Log.w("LanveVel", "下载失败 $id：${e.code}", e.cause)
      // Only cancel removes the staging directory. Other failures keep tmp/<id>_<version> and its
      // .part files, so a later start with the same version resumes.
      if (e.code == "canceled") {
        // 清理暂存目录
        tmpDir?.deleteRecursively()
        state = "canceled"; error = null
      } else {
        // The AsrException code becomes the error string, for example "checksum", "no_space" or
        // "http_404".
        state = "failed"; error = e.code
      }
    } catch (e: IOException) {
      Log.w("LanveVel", "下载失败 $id：网络", e)
      // This includes the 416 and incomplete-length IOExceptions thrown by downloadFile, which are
      // reported as network.
      state = "failed"; error = "network"
    } catch (t: Throwable) {
      Log.e("LanveVel", "下载失败 $id", t)
      state = "failed"; error = "io"
    }
  }

  /** 单文件下载，支持 Range 续传。下载到 [out]（.part 暂存）。
   * 已有部分文件时发 Range 头续传；中途失败时保留 .part 供下次续传使用。
   */
  private fun downloadFile(
    url: String,
    out: File,
    expectedBytes: Long,
    onProgress: (Long) -> Unit
  ) {
    // out is the .part file, and its length is the resume offset.
    var offset = if (out.isFile) out.length() else 0L
    if (offset > expectedBytes) { // 比预期大：视为损坏，重下
      out.delete(); offset = 0L
    }
    // If the .part file already holds every expected byte, nothing is requested, and runInstall
    // goes straight to hashing it.
    if (offset == expectedBytes) {
      onProgress(offset); return
    } // 已下载完成

    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
      connectTimeout = 15000
      readTimeout = 30000
      instanceFollowRedirects = true
      if (offset > 0) setRequestProperty("Range", "bytes=$offset-")
    }

    try {
      val code = conn.responseCode
      // If the server ignores Range and answers 200, resume is false. The file is then opened
      // without append and rewritten from byte 0.
      val resume = code == 206 && offset > 0
      if (!resume && code != 200) {
        if (code == 416) { // 416：范围无效，删掉部分文件
          out.delete(); throw IOException("range 416")
        }
        // This AsrException propagates out to runInstall's AsrException handler, which records
        // "http_<code>".
        throw AsrException("http_$code")
      }
      var downloaded = if (resume) offset else 0L
      FileOutputStream(out, resume).use { fos ->
        conn.inputStream.use { input ->
          val buf = ByteArray(64 * 1024)
          var lastReport = 0L
          while (true) {
            // A cancel returns without the length check. The .part file stays behind until
            // runInstall's canceled path deletes staging.
            if (cancelled) return
            val n = input.read(buf)
            if (n < 0) break
            fos.write(buf, 0, n)
            downloaded += n
            // With a 64 KB buffer, progress is reported about every fourth full read instead of
            // every chunk.
            if (downloaded - lastReport >= 256 * 1024) { // 每 ≥256KB 上报一次
              lastReport = downloaded; onProgress(downloaded)
            }
          }
        }
      }
      onProgress(downloaded)
      // The comparison uses the file's length, not the byte counter, so a resumed file is checked
      // in full.
      if (out.length() != expectedBytes) throw IOException("incomplete ${out.length()} / $expectedBytes")
    } finally {
      conn.disconnect()
    }
  }

  private fun sha256Hex(f: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    FileInputStream(f).use { input ->
      val buf = ByteArray(64 * 1024)
      while (true) {
        val n = input.read(buf)
        if (n < 0) break; md.update(buf, 0, n)
      }
    }
    // The digest is formatted as lowercase hex, which matches the lowercased sha256 taken from the
    // entry.
    return md.digest().joinToString("") { "%02x".format(it) }
  }

  /**
   * code is the string stored in error and logged by runInstall.
   */
  private class AsrException(val code: String, cause: Throwable? = null) : Exception(code, cause)

  // endregion
}
