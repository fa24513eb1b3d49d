package app.lanvevel

import android.content.Context
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

/**
 * Native module "LanveVel" — Android 端的本地离线听写。
 *
 * 事件: start / result / volumechange / end / error。
 */
class LanveVelModule : Module() {
    /**
     * Holds at most one session. start replaces it, deleteModel clears it, and stop, abort and
     * module destroy act on it only when present.
     */
    private var recognizer: LanveVelRecognizer? = null

    /**
     * This is resolved on every access rather than cached. It throws ReactContextLost when appContext has
     * no context, so any function using it fails at call time instead of returning.
     */
    private val context: Context
        get() {
            val ctx = appContext.reactContext
            if (ctx == null) throw Exceptions.ReactContextLost()
            return ctx
        }

    override fun definition() = ModuleDefinition {
        Name("LanveVel")
        // 事件名先登记在这。
        Events("start", "result", "volumechange", "end", "error")
        // ===== 纯状态/控制点:同步 =====
        Function("getState") {
            LanveVelManager.getStatus(this@LanveVelModule.context)
        }
        // String? lets setSelected accept null to clear the selection.
        Function("setSelected") { id: String? ->
            LanveVelManager.setSelectedModelId(context, id)
        }
        // A non-null String, so startDownload requires an entry.
        Function("startDownload") { entryJson: String ->
            LanveVelManager.start(this@LanveVelModule.context, entryJson)
        }
        Function("cancelDownload") {
            LanveVelManager.cancel()
        }
        Function("clearDownload") {
            LanveVelManager.reset()
        }
        // deleteModel and start are the asynchronous functions; the others are synchronous.
        AsyncFunction("deleteModel") { id: String ->
            // The active session is cancelled and dropped before uninstalling, so the
            // model files are never removed while a session started from them is still
            // running.
            recognizer?.cancel(true)
            recognizer = null
            LanveVelManager.uninstall(context, id)
        }
        // ===== 开识别:异步。校验不过直接 throw CodedException =====
        // Argument 0 is the required model id and argument 1 is an optional file path.
        // When the path is null, wavFile stays null and no path checks run. Every
        // validation throws before the previous session is cancelled, so a rejected start
        // leaves any running session untouched.
        AsyncFunction("start") { modelId: String, wavPath: String? ->
            val ctx = context
            if (!LanveVelManager.isDeviceSupported(ctx))
                throw CodedException("ENGINE_UNAVAILABLE", "这台设备不支持本地识别（只打了 arm64-v8a 引擎）", null)
            val manifest = LanveVelManager.getInstalledManifest(ctx, modelId)
                ?: throw CodedException("MODEL_MISSING", "模型没装好：$modelId", null)
            var wavFile: File? = null
            if (wavPath != null) {
                // getExternalFilesDir returns null when external storage is unavailable. A
                // file path is then rejected rather than left unchecked.
                val wavRoot = ctx.getExternalFilesDir(null)?.canonicalFile
                    ?: throw CodedException("BAD_WAV", "没有外部 files 目录", null)
                wavFile = File(wavPath).canonicalFile
                // The path is canonicalized first, so ".." segments and symlinks cannot
                // escape the root. Appending the separator stops a sibling directory whose
                // name merely begins with the root's name from passing. isFile rejects
                // directories and missing paths.
                if (!wavFile.path.startsWith(wavRoot.path + File.separator) || !wavFile.isFile)
                    throw CodedException("BAD_WAV", "喂音文件不在 App 目录里：$wavPath", null)
            }
            // 上一次识别还在就先取消
            recognizer?.cancel(true)
            val session = LanveVelRecognizer(
                LanveVelManager.getModelDir(ctx, modelId),
                manifest, wavFile
            ) { name, payload -> sendEvent(name, payload) }
            recognizer = session
            session.start()
        }
        // ===== 收句 / 中止:同步 =====
        Function("stop") {
            // When no session exists this does nothing, and neither does abort.
            recognizer?.stop()
        }
        Function("abort") {
            recognizer?.cancel(false)
        }
        OnDestroy {
            // Cancelling here keeps a running session from emitting events after the module is
            // torn down.
            recognizer?.cancel(true)
        }
    }
}
