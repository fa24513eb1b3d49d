/*
 * Draws the quick-input launcher widget, which the text and voice variants share through the
 * overridable isVoiceInput flag. Each update checks the unlock state once. For every widget id it
 * then measures the size from the options bundle and builds the adaptive launcher or the paywall.
 * No alarm is scheduled, so redraws come only from system updates, resizes or sendUpdateBroadcast,
 * which the other providers here also call to refresh.
 */
package expo.modules.homewidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.widget.data.ThemeResolver

/**
 * Quick-input launcher widget. Shows the paywall unless [ThemeResolver.isUnlocked].
 */
open class QuickInputWidgetProvider : AppWidgetProvider() {

    /**
     * Subclasses override this to choose which launcher variant buildAdaptiveWidget draws.
     */
    protected open val isVoiceInput: Boolean = false

    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) {
        val isPaid = ThemeResolver(context).isUnlocked()
        for (appWidgetId in ids) {
            val size = HomeWidgetBuilder.INSTANCE.sizeFromOptions(manager.getAppWidgetOptions(appWidgetId))
            val views = if (isPaid) {
                HomeWidgetBuilder.INSTANCE.buildAdaptiveWidget(context, isVoiceInput, size)
            } else {
                // The paywall's second argument is true only from width 220 up: 230 gives true,
                // 210 gives false.
                HomeWidgetBuilder.INSTANCE.buildPaywallWidget(context, size.width() >= 220)
            }
            manager.updateAppWidget(appWidgetId, views)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        id: Int,
        newOptions: Bundle,
    ) {
        onUpdate(context, manager, intArrayOf(id))
    }

    companion object {
        /** Sends ACTION_APPWIDGET_UPDATE for all placed widgets of [providerClass], if there are any. */
        fun sendUpdateBroadcast(context: Context, providerClass: Class<*>) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, providerClass))
            if (ids.isEmpty()) return
            context.sendBroadcast(Intent(context, providerClass).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            })
        }
    }
}
