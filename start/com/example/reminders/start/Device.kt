// The host's part in the start: what the device and the user do around the app. It runs the
// services and activities the app starts, shows full-screen intents, lists and presses
// notifications, turns Do Not Disturb on and off, reboots, places widgets, answers the folder
// picker through FolderDocumentsProvider and finishes DownloadManager's queued downloads.
package com.example.reminders.start

import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.IntentFilter
import android.content.ComponentName
import android.content.Intent
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.provider.DocumentsContract
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.widget.data.LayoutIds
import com.example.reminders.MainActivity
import com.example.reminders.stubs.FolderDocumentsProvider
import expo.modules.homewidget.AllTodosWidgetProvider
import expo.modules.homewidget.QuickInputWidgetProvider
import expo.modules.homewidget.TodayWidgetProvider
import expo.modules.homewidget.VoiceInputWidgetProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL
import java.time.Instant

object Device {
  private val app get() = RuntimeEnvironment.getApplication()
  private val notificationManager get() = app.getSystemService(NotificationManager::class.java)
  private var main: ActivityController<MainActivity>? = null
  private var shown: Activity? = null
  private val services = HashMap<String, ServiceController<out Service>>()
  private val fullScreenShown = HashSet<String>()

  /** A fresh device: alarms fire as the clock passes them. */
  fun start() {
    lastStarted = null
    main = null
    shown = null
    services.clear()
    fullScreenShown.clear()
    MainActivity.appContext = null
    // Robolectric's clock starts near 1970: set it to this machine's time.
    SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
    ShadowAlarmManager.setAutoSchedule(true)
    // The alarm ringtone lasts ten minutes (it loops), the other sounds one second.
    val ringtone = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
    ShadowMediaPlayer.setMediaInfoProvider { source: DataSource -> ShadowMediaPlayer.MediaInfo(if (source == ringtone) 600_000 else 1000, 0) }
    setForeground(true)
    // An app for Android 13 and later may notify only once the user grants POST_NOTIFICATIONS.
    shadowOf(notificationManager).setNotificationsEnabled(false)
    // Robolectric hands an explicit broadcast to every receiver whose filter takes its action; the
    // device hands it to the named receiver alone. The widget providers all take APPWIDGET_UPDATE,
    // so they are left to explicit broadcasts.
    shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is AppWidgetProvider }.forEach {
      app.unregisterReceiver(it.broadcastReceiver)
      app.registerReceiver(it.broadcastReceiver, IntentFilter(), Context.RECEIVER_NOT_EXPORTED)
    }
    // The app's storage is this machine's disk.
    val disk = File("/")
    ShadowStatFs.registerStats("/", (disk.totalSpace / ShadowStatFs.BLOCK_SIZE).toInt(),
      (disk.freeSpace / ShadowStatFs.BLOCK_SIZE).toInt(), (disk.usableSpace / ShadowStatFs.BLOCK_SIZE).toInt())
  }

  fun launch(intent: Intent) {
    val controller = main
    if (controller != null && !controller.get().isDestroyed) {
      controller.newIntent(intent)
    } else {
      main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }
  }

  /** Lets the looper, the started services and activities, and full-screen intents run until all is quiet. */
  fun pump() {
    repeat(20) {
      ShadowLooper.idleMainLooper()
      val shadowApp = shadowOf(app)
      var busy = false
      while (true) {
        val stopped = shadowApp.nextStoppedService ?: break
        services.remove(stopped.component?.className)?.destroy()
        busy = true
      }
      while (true) {
        val intent = shadowApp.nextStartedService ?: break
        val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
        services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }.withIntent(intent).startCommand(0, 1)
        println("service ${cls.simpleName} started")
        showFullScreen()
        busy = true
      }
      services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
      // Robolectric hands out the started activities last first: they start in their order.
      generateSequence { shadowApp.nextStartedActivity }.toList().asReversed().forEach {
        started(it)
        busy = true
      }
      if (showFullScreen()) busy = true
      if (!busy) return
    }
  }

  /** Shows the full-screen intent of each notification that has not shown it yet; true when one was shown. */
  private fun showFullScreen(): Boolean {
    val active = notifications()
    fullScreenShown.retainAll(active.map { it.key }.toSet())
    return active.filter { it.notification.fullScreenIntent != null && fullScreenShown.add(it.key) }
      .onEach { it.notification.fullScreenIntent.send() }.isNotEmpty()
  }

  /** The last activity the app started. */
  var lastStarted: Intent? = null
    private set

  private fun started(intent: Intent) {
    lastStarted = intent
    // A launcher alias starts the activity it stands for.
    val name = intent.component?.let { app.packageManager.getActivityInfo(it, android.content.pm.PackageManager.MATCH_DISABLED_COMPONENTS) }
      ?.let { it.targetActivity ?: it.name }
    println("activity started: ${name ?: intent.action} ${intent.dataString ?: ""}".trimEnd())
    when {
      name == MainActivity::class.java.name || (name == null && intent.`package` == app.packageName && intent.action == Intent.ACTION_VIEW) -> launch(intent)
      name != null && name.startsWith("expo.") -> {
        shown = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup().get()
        showActivity()
      }
    }
  }

  /** The notifications shown, oldest first. */
  fun notifications(): List<StatusBarNotification> =
    shadowOf(notificationManager).activeNotifications.sortedWith(compareBy({ it.notification.`when` }, { it.key }))

  fun describe(n: StatusBarNotification): String {
    val x = n.notification.extras
    val actions = n.notification.actions?.mapIndexed { i, a -> "($i) ${a.title}" }?.joinToString(" ") ?: ""
    val progress = if (x.getInt("android.progressMax") > 0) " progress ${x.getInt("android.progress")}/${x.getInt("android.progressMax")}" else ""
    return "${n.tag ?: ""}#${n.id} [${n.notification.channelId}] ${x.getCharSequence("android.title")} — ${x.getCharSequence("android.text")}$progress $actions".trimEnd()
  }

  /** Presses an action button (its index) or, without one, the notification itself. */
  fun press(n: StatusBarNotification, action: String?) {
    if (action == null) {
      n.notification.contentIntent?.send() ?: println("no content intent")
      if (n.notification.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0) notificationManager.cancel(n.tag, n.id)
    } else {
      n.notification.actions?.getOrNull(action.toInt())?.actionIntent?.send() ?: println("no action $action")
    }
  }

  fun showActivity() {
    val activity = shown?.takeUnless { it.isFinishing || it.isDestroyed } ?: return println("no activity shown")
    println("${activity.javaClass.simpleName}: ${texts(activity.window.decorView).joinToString(" | ")}")
  }

  fun click(text: String) {
    val root = shown?.window?.decorView ?: return println("no activity shown")
    val button = views(root).filterIsInstance<Button>().firstOrNull { it.text.toString() == text } ?: return println("no button $text")
    button.performClick()
  }

  /** The user answers the app's permission dialog, which the system hands back as an activity result. */
  fun answerPermission(grant: Boolean) {
    val activity = main?.get() ?: return println("app not running")
    val request = shadowOf(activity).lastRequestedPermission ?: return println("no permission asked")
    val names = request.requestedPermissions
    if (grant) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
    if (android.Manifest.permission.POST_NOTIFICATIONS in names) shadowOf(notificationManager).setNotificationsEnabled(grant)
    val result = if (grant) android.content.pm.PackageManager.PERMISSION_GRANTED else android.content.pm.PackageManager.PERMISSION_DENIED
    val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
      .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result })
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
  }

  /** The user turns Do Not Disturb on or off; the system tells the receivers registered at runtime. */
  fun setDnd(on: Boolean) {
    notificationManager.setInterruptionFilter(if (on) NotificationManager.INTERRUPTION_FILTER_PRIORITY else NotificationManager.INTERRUPTION_FILTER_ALL)
    app.sendBroadcast(Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED).addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY))
  }

  /** A reboot: the process and every alarm are gone, then BOOT_COMPLETED. */
  fun boot() {
    val am = app.getSystemService(AlarmManager::class.java)
    shadowOf(am).scheduledAlarms.forEach { it.operation?.let(am::cancel) }
    notificationManager.cancelAll()
    services.values.forEach { it.destroy() }
    services.clear()
    main?.destroy()
    main = null
    // The runtime is torn down with the process: its modules' OnDestroy runs.
    MainActivity.appContext?.destroy()
    MainActivity.appContext = null
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
  }

  fun setForeground(foreground: Boolean) {
    val info = ActivityManager.RunningAppProcessInfo().apply {
      pid = Process.myPid()
      processName = app.packageName
      importance = if (foreground) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
    }
    shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
  }

  /** Places a widget (Today, AllTodos, QuickInput, VoiceInput) at a size in dp and prints what it shows. */
  fun showWidget(kind: String, size: String) {
    val id = placeWidget(kind, size)
    println("$kind widget $id at $size: ${widgetTexts(id).joinToString(" | ")}")
    val am = app.getSystemService(AlarmManager::class.java)
    shadowOf(am).scheduledAlarms.filter { it.operation?.let { op -> shadowOf(op).savedIntent.component?.className } == providers[kind]?.first?.name }
      .forEach { println("  next refresh ${java.util.Date(it.triggerAtTime)}") }
  }

  /** Each widget's provider and the initial layout of its appwidget-provider xml. */
  private val providers = mapOf(
    "Today" to (TodayWidgetProvider::class.java to LayoutIds.dayWidget), "AllTodos" to (AllTodosWidgetProvider::class.java to LayoutIds.listWidget),
    "QuickInput" to (QuickInputWidgetProvider::class.java to LayoutIds.inputCompact), "VoiceInput" to (VoiceInputWidgetProvider::class.java to LayoutIds.voiceCompact),
  )

  /** The launcher places a widget: it gets its size, then its provider's update. */
  fun placeWidget(kind: String, size: String): Int {
    val (provider, layout) = providers.getValue(kind)
    val manager = AppWidgetManager.getInstance(app)
    val id = shadowOf(manager).createWidget(provider, layout)
    val (w, h) = size.split("x").map { it.toInt() }
    manager.updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w); putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, h) })
    app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(app, provider))
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    ShadowLooper.idleMainLooper()
    return id
  }

  /** What a placed widget shows. */
  fun widgetTexts(id: Int): List<String> = texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id))

  /** The visible texts and images of a view tree, in order; colours other than the default show. */
  private fun texts(root: View): List<String> = views(root).filter { v -> generateSequence(v) { it.parent as? View }.all { it.visibility == View.VISIBLE } }.mapNotNull { v ->
    when (v) {
      is TextView -> v.text.takeIf { it.isNotEmpty() }?.let { t ->
        val color = v.currentTextColor
        if (v is Button) "[$t]" else if (color == app.getColor(app.resources.getIdentifier("color_pending", "color", app.packageName))) "$t (red)" else t.toString()
      }
      is ImageView -> shadowOf(v.drawable ?: return@mapNotNull null).createdFromResId.takeIf { it != 0 }?.let { "<${app.resources.getResourceEntryName(it)}>" }
      else -> null
    }
  }

  private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

  /** Answers the app's folder pick with a folder of this machine, served by FolderDocumentsProvider, or cancels it. */
  fun answerPick(path: String) {
    val activity = main?.get() ?: return println("app not running")
    val request = shadowOf(activity).nextStartedActivityForResult ?: return println("no pick asked")
    if (path == "cancel") {
      shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
      return
    }
    val folder = File(path).apply { mkdirs() }
    FolderDocumentsProvider.root = folder
    val authority = FolderDocumentsProvider.AUTHORITY
    val client = app.contentResolver.acquireContentProviderClient(authority)
    if (client == null) Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(authority) else client.close()
    val tree = DocumentsContract.buildTreeDocumentUri(authority, "root")
    val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree).addFlags(flags))
  }

  /** The launcher entries of the app: its activity-aliases, enabled or not. */
  fun showLaunchers() {
    val pm = app.packageManager
    pm.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_ACTIVITIES or android.content.pm.PackageManager.MATCH_DISABLED_COMPONENTS)
      .activities?.filter { it.targetActivity != null }?.forEach {
        val state = pm.getComponentEnabledSetting(ComponentName(app.packageName, it.name))
        val enabled = if (state == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) it.enabled else state == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        println("${it.name} ${if (enabled) "enabled" else "disabled"}")
      }
  }

  fun revokeGrants() {
    app.contentResolver.persistedUriPermissions.toList().forEach {
      app.contentResolver.releasePersistableUriPermission(it.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }
  }

  /** Fetches each queued download into its destination as the system would, then broadcasts its completion (not when [silent]). */
  fun finishDownloads(silent: Boolean) {
    val dm = app.getSystemService(DownloadManager::class.java)
    val shadow = shadowOf(dm)
    for (id in 0L..shadow.requestCount + 100) {
      val request = shadow.getRequest(id) ?: continue
      val r = shadowOf(request)
      if (r.status == DownloadManager.STATUS_SUCCESSFUL || r.status == DownloadManager.STATUS_FAILED) continue
      try {
        val target = File(r.destination.path!!)
        target.parentFile?.mkdirs()
        URL(r.uri.toString()).openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
        r.totalSize = target.length()
        r.bytesSoFar = target.length()
        r.status = DownloadManager.STATUS_SUCCESSFUL
      } catch (e: Exception) {
        r.status = DownloadManager.STATUS_FAILED
      }
      println("download $id ${if (r.status == DownloadManager.STATUS_SUCCESSFUL) "done, ${r.bytesSoFar} bytes" else "failed"}")
      if (!silent) app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    }
  }
}
