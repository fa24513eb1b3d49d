/*
 * Exposes native functions to the JS side under the name Homewidget. State setters first store
 * values through ThemeResolver, then trigger broadcasts or refreshes on the widget providers so
 * the widgets redraw. setAppIcon switches the launcher icon by enabling one activity alias and
 * disabling the others. pinShortcut asks the launcher to pin a shortcut for a given kind.
 */
package expo.modules.homewidget

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import app.widget.data.StringIds
import app.widget.data.ThemeResolver
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Every exported function reads context on each call, so each one throws ReactContextLost if the
 * React context is gone.
 */
class HomewidgetModule : Module() {
    /**
     * 返回 RN ReactContext；不可用时抛 [Exceptions.ReactContextLost]。
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        Name("Homewidget")

        // The snapshot is stored before either provider refreshes, so both refreshes run after the
        // new value is written.
        Function("setTodaySnapshot") { snapshot: String ->
            ThemeResolver(context).saveSnapshot(snapshot)
            TodayWidgetProvider.refresh(context)
            AllTodosWidgetProvider.refresh(context)
        }

        Function("setWidgetsUnlocked") { unlocked: Boolean ->
            val resolver = ThemeResolver(context)
            // Writes and redraws when no value has been stored yet or the value changed. For
            // example, a first call with false still writes and broadcasts, because
            // hasWidgetsUnlocked() is false; a repeated identical call does nothing.
            if (!resolver.hasWidgetsUnlocked() || resolver.widgetsUnlocked != unlocked) {
                resolver.widgetsUnlocked = unlocked
                // The same static helper is used for both providers and is given the target
                // provider class as its argument.
                QuickInputWidgetProvider.sendUpdateBroadcast(context, QuickInputWidgetProvider::class.java)
                QuickInputWidgetProvider.sendUpdateBroadcast(context, VoiceInputWidgetProvider::class.java)
                TodayWidgetProvider.refresh(context)
                AllTodosWidgetProvider.refresh(context)
            }
        }

        Function("setEquippedRing") { ring: String ->
            if (ThemeResolver(context).setEquippedRing(ring)) {
                QuickInputWidgetProvider.sendUpdateBroadcast(context, QuickInputWidgetProvider::class.java)
                QuickInputWidgetProvider.sendUpdateBroadcast(context, VoiceInputWidgetProvider::class.java)
                TodayWidgetProvider.refresh(context)
                AllTodosWidgetProvider.refresh(context)
            }
        }

        // 靠 activity-alias + PackageManager 组件启停切换应用图标。别名列表用 PackageManager
        // 运行时枚举（含已停用的组件），不硬编码。
        Function("setAppIcon") { key: String ->
            val pm = context.packageManager
            // A key of "dark" maps to "<package>.Launcher_dark".
            val aliasFqn = "${context.packageName}.Launcher_$key"
            // MATCH_DISABLED_COMPONENTS makes the currently disabled aliases appear as well;
            // without it, only the active alias would be listed and the others could never be
            // found.
            val allAliases = pm.getPackageInfo(
                context.packageName,
                PackageManager.GET_ACTIVITIES or PackageManager.MATCH_DISABLED_COMPONENTS,
            )
                .activities
                ?.map { it.name }
                ?.filter { it.startsWith("${context.packageName}.Launcher_") }
                ?: emptyList()
            // An unknown key returns false and leaves every component setting unchanged.
            if (aliasFqn in allAliases) {
                // The target alias is enabled before the others are disabled, so at no step are
                // all launcher aliases disabled at once.
                pm.setComponentEnabledSetting(
                    ComponentName(context.packageName, aliasFqn),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP,
                )
                allAliases.filter { it != aliasFqn }.forEach { name ->
                    pm.setComponentEnabledSetting(
                        ComponentName(context.packageName, name),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP,
                    )
                }
                true
            } else {
                false
            }
        }

        // Lets the JS side check launcher support before calling pinShortcut.
        Function("isPinShortcutSupported") {
            ShortcutManagerCompat.isRequestPinShortcutSupported(context)
        }

        // 请求把应用快捷方式固定到桌面；返回 requestPinShortcut 的结果。
        Function("pinShortcut") { kind: String ->
            when (kind) {
                "input" -> pinShortcut(kind, StringIds.inputShortcutLabel, StringIds.inputShortcutLongLabel)
                "voice" -> pinShortcut(kind, StringIds.voiceShortcutLabel, StringIds.voiceShortcutLongLabel)
                else -> throw IllegalArgumentException("unknown shortcut kind: $kind")
            }
        }
    }

    /**
     * Returns false early when pinning is unsupported; otherwise it returns whatever
     * requestPinShortcut reports.
     */
    private fun pinShortcut(
        kind: String,
        labelRes: Int,
        longLabelRes: Int,
    ): Boolean {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) return false
        val label = context.getString(labelRes)
        // getIdentifier returns 0 when no mipmap named shortcut_<kind> exists, and that case
        // selects the app icon below.
        val iconRes = context.resources.getIdentifier("shortcut_$kind", "mipmap", context.packageName)
        // 无专用图标时退回应用图标
        val icon = if (iconRes != 0) {
            IconCompat.createWithResource(context, iconRes)
        } else {
            IconCompat.createWithResource(context, context.applicationInfo.icon)
        }
        // 快捷方式以 <包名>://<kind> 的 VIEW intent 打开应用
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("${context.packageName}://$kind"))
            .setPackage(context.packageName)
        // The shortcut ID depends only on kind, so each pin request for the same kind uses the
        // same ID.
        val info = ShortcutInfoCompat.Builder(context, "pin_$kind")
            .setShortLabel(label)
            .setLongLabel(context.getString(longLabelRes))
            .setIcon(icon)
            .setIntent(intent)
            .build()
        // Passing null means no callback intent is sent when the user confirms the pin.
        return ShortcutManagerCompat.requestPinShortcut(context, info, null)
    }
}
