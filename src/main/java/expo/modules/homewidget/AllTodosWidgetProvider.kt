package expo.modules.homewidget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.widget.data.ThemeResolver
import app.widget.data.WidgetDataParser

/**
 * "All todos" list widget.
 */
class AllTodosWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val themeResolver = ThemeResolver(context)
        val raw = themeResolver.getRawData()
        // Captured once so every widget in this pass and the next alarm time are computed from the
        // same instant.
        val now = System.currentTimeMillis()
        val parsed = WidgetDataParser.instance.parseAllTodos(raw)
        // Unlock state is read once per pass; when locked, every id gets the paywall whatever its
        // size.
        val isPaid = themeResolver.isUnlocked()

        for (widgetId in ids) {
            val options = manager.getAppWidgetOptions(widgetId)
            val rows = HomeWidgetBuilder.INSTANCE.rowCountFromOptions(options)
            val views = if (isPaid) {
                // A width of 200 or more counts as large, and the last argument is its inverse: a
                // widget 180 wide is built with true, one 250 wide with false.
                val isLarge = HomeWidgetBuilder.INSTANCE.sizeFromOptions(options).width() >= 200
                HomeWidgetBuilder.INSTANCE.buildListWidget(context, parsed, now, rows, !isLarge)
            } else {
                HomeWidgetBuilder.INSTANCE.buildPaywallWidget(context, true)
            }
            manager.updateAppWidget(widgetId, views)
        }
        // Runs after the loop even when the paywall was shown, so the alarm is set again on every
        // pass.
        scheduleAlarm(context, HomeWidgetBuilder.INSTANCE.nextRefreshForItems(parsed.items, now))
    }

    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, newOptions: Bundle) {
        // A resize redraws only the changed widget, with freshly read data.
        onUpdate(context, manager, intArrayOf(id))
    }

    /**
     * The framework calls this when the last instance is removed. The cancel matches because
     * createUpdatePendingIntent rebuilds an equal intent with the same request code.
     */
    override fun onDisabled(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(createUpdatePendingIntent(context))
    }

    private fun scheduleAlarm(context: Context, at: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC does not wake the device, so the update fires once the device is next awake. Setting
        // with an equal PendingIntent replaces the earlier alarm, so at most one is pending.
        alarmManager.set(AlarmManager.RTC, at, createUpdatePendingIntent(context))
    }

    private fun createUpdatePendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(context, 1, Intent(context, AllTodosWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(
                ComponentName(context, AllTodosWidgetProvider::class.java)))
        }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    companion object {
        // Lets other code force a redraw; nothing is sent when no widget is placed.
        fun refresh(context: Context) {
            QuickInputWidgetProvider.sendUpdateBroadcast(context, AllTodosWidgetProvider::class.java)
        }
    }
}
