package app.lanvevel

import C7.S_2
import C7.T_2
import C7.U_2
import C7.b_2
import G0.a_2
import android.content.Context
import c8.u_2
import expo.modules.kotlin.exception.CodedException
import java.io.File
import kotlin.reflect.typeOf
import p7.l_2
import q7.f_2
import q7.h_2
import q7.j_2
import q7.k_2
import q7.m_2
import q7.o_2
import q7.s_2
import q7.t_2
import t7.c_2
import t7.d_2
import t7.e_2

/**
 * Native module "LanveVel" — Android 端的本地离线听写。
 *
 * 事件: start / result / volumechange / end / error。
 */
class LanveVelModule : c_2() {
    /**
     * Holds at most one session. start replaces it, deleteModel clears it, and stop, abort and
     * module destroy act on it only when present.
     */
    private var recognizer: LanveVelRecognizer? = null

    /**
     * This is resolved on every access rather than cached. It throws l_2 when appContext has no
     * context, so any function using it fails at call time instead of returning.
     */
    private val context: Context
        get() {
            val ctx = appContext.B()
            if (ctx == null) throw l_2()
            return ctx
        }

    override fun definition(): e_2 {
        val sectionName = "$javaClass.ModuleDefinition"
        // This opens a trace section. The finally block always closes it, even if building the
        // definition throws.
        a_2.c("[ExpoModulesCore] $sectionName")
        try {
            val d = d_2(this)
            d.s("LanveVel")
            // 事件名先登记在这。
            d.g("start", "result", "volumechange", "end", "error")
            // ===== 纯状态/控制点:同步 =====
            run {
                val args0 = arrayOf<b_2>()
                // The return-type descriptor is cached in a shared map keyed by Java class. It is
                // built and stored only on a miss.
                val exType = U_2.a.a()[Any::class.java] as S_2?
                    ?: S_2(T_2.a(Any::class.java) ?: T_2.b(Any::class.java, null))
                        .also { U_2.a.a().put(Any::class.java, it) }
                val fn = s_2("getState", args0, exType) {
                    LanveVelManager.getStatus(this@LanveVelModule.context)
                }
                d.q().put("getState", fn)
                val converters = d.n()
                // Converters are cached by (type, nullable). true marks String?, which lets
                // setSelected accept null to clear the selection.
                val argT0 = C7.c_2.a_5.a()[Pair(String::class, true)] as b_2?
                    ?: b_2(
                        runCatching { D7.d_2(D7.h_2.a(u_2.m)) { typeOf<String?>() } }.getOrNull()
                            ?: D7.g_2.c(typeOf<String?>()),
                        converters
                    )
                val args1 = arrayOf<b_2>(argT0)
                val havingUnit = U_2.a.a()[Unit::class.java] as S_2?
                    ?: S_2(T_2.a(Unit::class.java) ?: T_2.b(Unit::class.java, null))
                        .also { U_2.a.a().put(Unit::class.java, it) }
                val fn1 = s_2("setSelected", args1, havingUnit) { holder: Array<out Any?> ->
                    val id = holder[0] as String?
                    LanveVelManager.setSelectedModelId(context, id)
                }
                d.q().put("setSelected", fn1)
            }
            run {
                val converters = d.n()
                // Here the key is false, so startDownload requires a non-null id.
                val argT1 = C7.c_2.a_5.a()[Pair(String::class, false)] as b_2?
                    ?: b_2(
                        runCatching { D7.d_2(D7.h_2.a(u_2.l)) { typeOf<String>() } }.getOrNull()
                            ?: D7.g_2.c(typeOf<String>()),
                        converters
                    )
                val exType1 = U_2.a.a()[Boolean::class.javaObjectType] as S_2?
                    ?: S_2(T_2.a(Boolean::class.javaObjectType) ?: T_2.b(Boolean::class.javaObjectType, null))
                        .also { U_2.a.a().put(Boolean::class.javaObjectType, it) }
                val fn2 = s_2("startDownload", arrayOf<b_2>(argT1), exType1) { holder: Array<out Any?> ->
                    val requestedId = holder[0] as String
                    LanveVelManager.start(this@LanveVelModule.context, requestedId)
                }
                d.q().put("startDownload", fn2)
            }
            run {
                val args2 = arrayOf<b_2>()
                val exType2 = U_2.a.a()[Any::class.java] as S_2?
                    ?: S_2(T_2.a(Any::class.java) ?: T_2.b(Any::class.java, null))
                        .also { U_2.a.a().put(Any::class.java, it) }
                val fn3 = s_2("cancelDownload", args2, exType2) {
                    LanveVelManager.cancelDownload()
                }
                d.q().put("cancelDownload", fn3)
            }
            run {
                val args3 = arrayOf<b_2>()
                val exType3 = U_2.a.a()[Any::class.java] as S_2?
                    ?: S_2(T_2.a(Any::class.java) ?: T_2.b(Any::class.java, null))
                        .also { U_2.a.a().put(Any::class.java, it) }
                val fn4 = s_2("clearDownload", args3, exType3) {
                    LanveVelManager.clearDownload()
                }
                d.q().put("clearDownload", fn4)
            }
            // 第一个参数是 Promise 时走带 promise 的异步组件
            val firstArgIsPromise = String::class.java == h7.u_2::class.java
            val deleteModel: q7.e_2 = if (firstArgIsPromise) {
                f_2("deleteModel", arrayOf<b_2>()) { _: Array<out Any?>, promise: h7.u_2 ->
                    val id = (promise as Any) as String
                    // The active session is cancelled and dropped before uninstalling, so the
                    // model files are never removed while a session started from them is still
                    // running.
                    recognizer?.cancel(true)
                    recognizer = null
                    LanveVelManager.uninstall(context, id)
                }
            } else {
                val converters = d.n()
                val argT2 = C7.c_2.a_5.a()[Pair(String::class, false)] as b_2?
                    ?: b_2(
                        runCatching { D7.d_2(D7.h_2.a(u_2.l)) { typeOf<String>() } }.getOrNull()
                            ?: D7.g_2.c(typeOf<String>()),
                        converters
                    )
                val args = arrayOf<b_2>(argT2)
                val deleteBody = { holder: Array<out Any?> ->
                    val id = holder[0] as String
                    recognizer?.cancel(true)
                    recognizer = null
                    LanveVelManager.uninstall(context, id)
                }
                when {
                    Boolean::class.javaObjectType == Int::class.java -> m_2("deleteModel", args, deleteBody)
                    Boolean::class.javaObjectType == Boolean::class.java -> h_2("deleteModel", args, deleteBody)
                    Boolean::class.javaObjectType == Double::class.java -> j_2("deleteModel", args, deleteBody)
                    Boolean::class.javaObjectType == Float::class.java -> k_2("deleteModel", args, deleteBody)
                    Boolean::class.javaObjectType == String::class.java -> o_2("deleteModel", args, deleteBody)
                    else -> t_2("deleteModel", args, deleteBody)
                }
            }
            // Functions put into d.l() are the asynchronous ones (deleteModel, start), while d.q()
            // holds the synchronous ones.
            d.l().put("deleteModel", deleteModel)
            // ===== 开识别:异步。校验不过直接 throw CodedException =====
            run {
                val converters = d.n()
                val argT4 = C7.c_2.a_5.a()[Pair(String::class, false)] as b_2?
                    ?: b_2(
                        runCatching { D7.d_2(D7.h_2.a(u_2.l)) { typeOf<String>() } }.getOrNull()
                            ?: D7.g_2.c(typeOf<String>()),
                        converters
                    )
                val argT5 = C7.c_2.a_5.a()[Pair(String::class, true)] as b_2?
                    ?: b_2(
                        runCatching { D7.d_2(D7.h_2.a(u_2.m)) { typeOf<String?>() } }.getOrNull()
                            ?: D7.g_2.c(typeOf<String?>()),
                        converters
                    )
                val args4 = arrayOf<b_2>(argT4, argT5)
                // Argument 0 is the required model id and argument 1 is an optional file path.
                // When the path is null, wavFile stays null and no path checks run. Every
                // validation throws before the previous session is cancelled, so a rejected start
                // leaves any running session untouched.
                val startBody = { args: Array<out Any?> ->
                    val wavPath = args[1] as String?
                    val modelId = args[0] as String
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
                val startFn = when {
                    Unit::class.java == Int::class.java -> m_2("start", args4, startBody)
                    Unit::class.java == Boolean::class.java -> h_2("start", args4, startBody)
                    Unit::class.java == Double::class.java -> j_2("start", args4, startBody)
                    Unit::class.java == Float::class.java -> k_2("start", args4, startBody)
                    Unit::class.java == String::class.java -> o_2("start", args4, startBody)
                    else -> t_2("start", args4, startBody)
                }
                d.l().put("start", startFn)
            }
            // ===== 收句 / 中止:同步 =====
            run {
                val args5 = arrayOf<b_2>()
                val exType4 = U_2.a.a()[Any::class.java] as S_2?
                    ?: S_2(T_2.a(Any::class.java) ?: T_2.b(Any::class.java, null))
                        .also { U_2.a.a().put(Any::class.java, it) }
                val fn5 = s_2("stop", args5, exType4) {
                    // When no session exists this does nothing, and neither does abort.
                    recognizer?.stop()
                }
                d.q().put("stop", fn5)
            }
            run {
                val args6 = arrayOf<b_2>()
                val exType5 = U_2.a.a()[Any::class.java] as S_2?
                    ?: S_2(T_2.a(Any::class.java) ?: T_2.b(Any::class.java, null))
                        .also { U_2.a.a().put(Any::class.java, it) }
                val fn6 = s_2("abort", args6, exType5) {
                    recognizer?.cancel(false)
                }
                d.q().put("abort", fn6)
            }
            d.w().put(o7.f_2.MODULE_DESTROY, o7.a_2(o7.f_2.MODULE_DESTROY) {
                // Cancelling here keeps a running session from emitting events after the module is
                // torn down.
                recognizer?.cancel(true)
            })
            return d.u()
        } finally {
            a_2.f()
        }
    }
}
