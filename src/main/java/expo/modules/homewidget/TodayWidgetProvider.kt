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
 * "Today" agenda widget.
 */
class TodayWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val themeResolver = ThemeResolver(context)
        val raw = themeResolver.getRawData()
        val now = System.currentTimeMillis()
        // today and notes are parsed once and shared by every widget id; now is fixed so parsing
        // and the alarm use the same instant.
        val today = WidgetDataParser.instance.parseWidgetDay(raw, now)
        val notes = WidgetDataParser.instance.parseNotes(raw)
        val isPaid = themeResolver.isUnlocked()

        for (widgetId in ids) {
            val options = manager.getAppWidgetOptions(widgetId)
            val rows = HomeWidgetBuilder.INSTANCE.rowCountFromCompactOptions(options)
            val views = if (isPaid) {
                // A width of 200 or more is large, and the last argument to buildDayWidget is its
                // negation, so a widget 150 wide passes true.
                val isLarge = HomeWidgetBuilder.INSTANCE.sizeFromOptions(options).width() >= 200
                HomeWidgetBuilder.INSTANCE.buildDayWidget(context, today, notes, now, rows, !isLarge)
            } else {
                // Locked widgets always get the paywall with the flag fixed at true, whatever
                // their width.
                HomeWidgetBuilder.INSTANCE.buildPaywallWidget(context, true)
            }
            manager.updateAppWidget(widgetId, views)
        }
        // The alarm time is computed from today alone; notes play no part. The alarm is set again
        // on every pass, including paywall passes.
        scheduleAlarm(context, HomeWidgetBuilder.INSTANCE.nextRefreshForNotes(today, now))
    }

    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, newOptions: Bundle) {
        onUpdate(context, manager, intArrayOf(id))
    }

    /**
     * Runs when the last Today widget is removed; the cancel works because the rebuilt intent
     * matches the scheduled one.
     */
    override fun onDisabled(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(createUpdatePendingIntent(context))
    }

    private fun scheduleAlarm(context: Context, at: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC alarms do not wake the device, and setting again with an equal PendingIntent
        // replaces the earlier alarm.
        alarmManager.set(AlarmManager.RTC, at, createUpdatePendingIntent(context))
    }

    private fun createUpdatePendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(context, 0, Intent(context, TodayWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(
                ComponentName(context, TodayWidgetProvider::class.java)))
        }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    companion object {
        // Sends an update only when at least one Today widget is placed.
        fun refresh(context: Context) {
            QuickInputWidgetProvider.sendUpdateBroadcast(context, TodayWidgetProvider::class.java)
        }
    }
}
