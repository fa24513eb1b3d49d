/*
 * Bridges alarm and gentle-reminder scheduling, permission checks, sound previews and gallery
 * saving to JS as the "AlarmKit" module, storing alarm records through EvroNex and timing them
 * through AlarmReceiver. A tap on a gentle reminder is handled through shared state: OnCreate
 * parses the launching activity's intent into pendingTapResponse. OnNewIntent sends later taps as
 * onGentleResponse events only after takeLaunchGentleTap has set tapHandled, and parks them
 * otherwise. takeLaunchGentleTap then drains whatever is parked. The companion's instance lets
 * sendGentleResponse reach the live module, and two separate MediaPlayer fields back
 * previewSound/stopPreview and playSound/stopSound.
 */
package expo.modules.alarmkit

import app.evronex.Alarm
import app.evronex.EvroNex
import app.evronex.GentleAlarmEntry
import app.evronex.GentleResponse
import app.evronex.NextReminderScheduler
import app.evronex.ReminderNotifications
import android.Manifest
import android.app.AlarmManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.util.Log
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo module bridging alarm scheduling, gentle reminders and related
 * system settings to JS.
 */
class AlarmKitModule : Module() {
  /**
   * Throws ReactContextLost once the React context is gone, so every function that reads context
   * fails instead of working on a null context.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * Yields "authorized" only when notifications are enabled and exact alarms are allowed; either
   * one missing gives "denied". authorizationStatus below checks only POST_NOTIFICATIONS and uses
   * "granted" instead.
   */
  private fun getAuthorizationStatusString(): String {
    val authorized = NotificationManagerCompat.from(context).areNotificationsEnabled()
    return if (authorized && canUseExactAlarms()) "authorized" else "denied"
  }

  /**
   * Below Android 12 (S) exact alarms need no grant, so true is returned; from S on the
   * AlarmManager reports whether the user allowed them.
   */
  private fun canUseExactAlarms(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return true
    }
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    return alarmManager.canScheduleExactAlarms()
  }

  // Reads the gentle-reminder tap carried as extras; the extras are consumed so the tap is handled once.
  private fun parseTapIntent(intent: Intent?): GentleResponse? {
    if (intent == null) return null
    // An activity reopened from recents is relaunched with its old intent, so such intents are
    // skipped to avoid replaying a stale tap.
    if ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
      return null
    }
    // Both extras must be present; if either is missing the method returns null and leaves the
    // extras in place.
    val occId = intent.getStringExtra("twnkle.tapOccId") ?: return null
    val key = intent.getStringExtra("twnkle.tapKey") ?: return null
    intent.removeExtra("twnkle.tapOccId")
    intent.removeExtra("twnkle.tapKey")
    // The timestamp is taken when the intent is parsed, not when the notification was tapped.
    return GentleResponse(occId, "tap", key, System.currentTimeMillis())
  }

  private fun createEvroNex() = EvroNex(context)

  /**
   * stop() can throw IllegalStateException in some player states; swallowing it lets release() and
   * the null-out still run.
   */
  private fun releasePlayer() {
    player?.apply {
      try {
        if (isPlaying) stop()
      } catch (_: IllegalStateException) {
        // ignore
      }
      release()
    }
    player = null
  }

  /**
   * Owned by previewSound, stopPreview and releasePlayer; it is independent of previewPlayer,
   * which playSound uses.
   */
  private var player: MediaPlayer? = null

  override fun definition() = ModuleDefinition {
    Name("AlarmKit")

    // Events sent to JS.
    Events("onGentleResponse")

    OnCreate {
      ReminderNotifications.createChannels(context)
      // Registers this module as the target of sendGentleResponse.
      instance = this@AlarmKitModule
      // Until JS calls takeLaunchGentleTap, OnNewIntent queues taps instead of sending events.
      tapHandled = false

      // A gentle-reminder tap may have launched the activity.
      parseTapIntent(appContext.currentActivity?.intent)?.let { tap -> pendingTapResponse = tap }

      // Let the receiver know the app process has started.
      AlarmReceiver.dismissAlarms(context, "app_start")
    }

    OnNewIntent { intent ->
      val tap = parseTapIntent(intent) ?: return@OnNewIntent
      // The tap is parked when JS has not claimed the launch tap yet, or when sending failed (no
      // instance, or sendEvent threw). Only one tap is kept, so a newer one overwrites an older
      // parked one.
      if (!tapHandled || !sendGentleResponse(tap)) {
        pendingTapResponse = tap
      }
    }

    OnDestroy {
      // The identity check keeps an older module being destroyed from clearing the registration of
      // a newer module.
      if (instance === this@AlarmKitModule) {
        instance = null
      }
      tapHandled = false
    }

    // -----------------------------------------------------------------------
    // Availability
    // -----------------------------------------------------------------------

    Function("isSupported") {
      true
    }

    Function("nextReminderStatus") {
      mapOf(
        "supported" to true,
        "enabled" to NextReminderScheduler.areNotificationsEnabled(context),
      )
    }

    // The payload, which may be null, is passed to applyPlan unchanged.
    AsyncFunction("nextReminderSync") { payload: Map<String, Any?>? ->
      NextReminderScheduler.applyPlan(context, payload)
    }

    Function("getAuthorizationState") {
      getAuthorizationStatusString()
    }

    // Moves one step per call: first the notification permission, and only on a later call, once
    // that is granted, the exact-alarm or full-screen-intent settings. It always resolves with the
    // same string as getAuthorizationState.
    AsyncFunction("requestAuthorization") { promise: Promise ->
      val modCtx = context
      val currentActivity = appContext.currentActivity
      val permissions = appContext.permissions

      // Step 1: Ensure POST_NOTIFICATIONS (API 33+)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(
          modCtx,
          Manifest.permission.POST_NOTIFICATIONS,
        ) != PackageManager.PERMISSION_GRANTED
      ) {
        // With the Expo permissions manager, the promise waits for the user's answer before
        // reading the status.
        if (permissions != null) {
          permissions.askForPermissions(
            { _ -> promise.resolve(getAuthorizationStatusString()) },
            Manifest.permission.POST_NOTIFICATIONS,
          )
        } else {
          // No permissions manager — request through the activity
          if (currentActivity != null) {
            // Nothing here waits for this request's result, so the promise below resolves with the
            // state from before the user answers.
            ActivityCompat.requestPermissions(
              currentActivity,
              arrayOf(Manifest.permission.POST_NOTIFICATIONS), 31250
            )
          }
          // Resolves right away with the current state
          promise.resolve(getAuthorizationStatusString())
        }
        // A call that had to ask for notifications never opens the exact-alarm settings in the
        // same call.
        return@AsyncFunction
      }

      // Step 2: Exact-alarm authorization (API 31+)
      if (!canUseExactAlarms()) {
        // Exact alarms cannot be granted in-app: open the Settings screen.
        // The promise still resolves right away with the current state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK. The
          // full-screen-intent branch below is reached only once exact alarms are allowed, and
          // only on Android 14+.
          modCtx.startActivity(
            Intent(
              Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
              "package:${modCtx.packageName}".toUri(),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
          )
        }
      } else if (!ReminderNotifications.canUseFullScreenIntent(modCtx) &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
      ) {
        // Open the full-screen intent settings.
        modCtx.startActivity(
          Intent(
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            "package:${modCtx.packageName}".toUri(),
          ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
      }

      // Resolve with the current authorization state.
      promise.resolve(getAuthorizationStatusString())
    }

    // The id is lowercased, and cancelMany and stop lowercase too, so the caller's casing never
    // matters. triggerAt and snoozeMinutes are truncated, e.g. 9.9 becomes 9. The last argument is
    // ignored, and the alarm is stored as "scheduled" before AlarmReceiver schedules it.
    AsyncFunction("schedule") { id: String, triggerAt: Double, label: String, snoozeMinutes: Double, _: String? ->
      val alarm = Alarm(id.lowercase(), triggerAt.toLong(), label, snoozeMinutes.toInt(), "scheduled")
      createEvroNex().upsertStrong(alarm)
      AlarmReceiver.scheduleAlarm(context, alarm)
      true
    }

    Function("setSoundPreference") { key: String, soundId: String ->
      ReminderNotifications.saveSound(context, soundId, key)
    }

    AsyncFunction("previewSound") { soundId: String? ->
      releasePlayer() // 先清理正在播放的资源

      // Falls back to the default notification sound when soundId is null or soundUri returns
      // null; if that is null too, nothing plays and the call still completes.
      val uri = soundId?.let { ReminderNotifications.soundUri(context, it) }
        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

      if (uri != null) {
        // prepareAsync returns at once; the prepared listener starts playback, and the completion
        // listener releases the player and clears the field.
        player = MediaPlayer().apply {
          setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .build()
          )
          setDataSource(context, uri)
          // 准备完成后再启动，并处理播放完成后的自动释放
          setOnPreparedListener { start() }
          setOnCompletionListener { releasePlayer() }
          prepareAsync()
        }
      }
    }

    AsyncFunction("stopPreview") {
      releasePlayer()
    }

    // -----------------------------------------------------------------------
    // Alarm actions
    // -----------------------------------------------------------------------

    // Batch cancel: cancel the stored alarms, stop any that are ringing, and
    // return how many were found.
    AsyncFunction("cancelMany") { alarmIds: List<String> ->
      var count = 0
      // Only ids found in the store are counted; unknown ids are skipped. An alarm in state
      // "alerting" also has its ringing stopped. Example: ["A", "b", "x"] with only a and b stored
      // returns 2.
      for (id in alarmIds) {
        val normalized = id.lowercase()
        val alarm = EvroNex(context).findStrong(normalized) ?: continue
        AlarmReceiver.cancelAlarm(context, normalized)
        if (alarm.state == "alerting") AlarmRingService.stopRinging(context, normalized)
        count++
      }
      // Remove the cancelled alarms from the store.
      val cancelledIds = alarmIds.map { it.lowercase() }
      // Removal uses every given id, including ones that were not found, so stale store entries
      // and chains for those ids are cleared as well.
      createEvroNex().removeStrong(cancelledIds)
      // Clear the alarm chains of the cancelled ids.
      createEvroNex().removeAlarmChains(alarmIds.map { it.lowercase() })
      return@AsyncFunction count
    }

    // alarmId is not used; only the lowercased occIds reach setAlarmChain.
    Function("registerAlarmChain") { alarmId: String, occIds: List<String> ->
      createEvroNex().setAlarmChain(occIds.map { it.lowercase() })
    }

    AsyncFunction("stop") { id: String ->
      val alarmId = id.lowercase()
      // Cancels and stops ringing without looking in the store, so stop acts even on an unknown
      // id, and it always resolves true.
      AlarmReceiver.cancelAlarm(context, alarmId)
      AlarmRingService.stopRinging(context, alarmId)
      // Explicit stop = user intentionally dismissed. Remove from store immediately.
      createEvroNex().removeStrong(listOf(alarmId))
      true
    }

    AsyncFunction("getAlarms") {
      // Alarms that AlarmReceiver.isExpired marks as past at this instant are removed first. The
      // store is then read again, so the result leaves them out.
      val now = System.currentTimeMillis()
      // Drop expired alarms before reporting.
      val expired = createEvroNex().getStrong()
        .filter { AlarmReceiver.isExpired(it, now) }
        .map { it.id }
      if (expired.isNotEmpty()) {
        createEvroNex().removeStrong(expired)
      }
      createEvroNex().getStrong().map {
        mapOf("id" to it.id, "state" to it.state)
      }
    }

    // ---- ActionLog ----

    Function("getActionLog") {
      createEvroNex().getActionLog().map {
        // ts is a Long in the store and is sent as a Double, the number type JS receives.
        mapOf("alarmId" to it.alarmId, "action" to it.action, "ts" to it.ts.toDouble())
      }
    }

    Function("clearActionLog") {
      createEvroNex().clearActionLog()
    }

    // Returns the same list as getActionLog and removes nothing; ackActionLog then removes only
    // the listed entries, while clearActionLog drops them all.
    Function("peekActionLog") {
      createEvroNex().getActionLog().map {
        mapOf("alarmId" to it.alarmId, "action" to it.action, "ts" to it.ts.toDouble())
      }
    }

    Function("ackActionLog") { ids: List<String> ->
      createEvroNex().removeActionLogEntries(ids)
    }

    // ---- Gentle reminder registration ----

    AsyncFunction("scheduleGentle") { occId: String, title: String, waves: List<GentleWaveInput>, sound: String? ->
      val entries = waves.mapIndexed { index, input ->
        val at = input.at.toLong()
        // The id joins occId, the wave index and the trigger time, e.g. occId "o1" with its second
        // wave at 5000 gives "o1:1:5000". Every wave gets the same title and sound, starts as not
        // fired, and a blank sound name becomes null.
        GentleAlarmEntry(
          "$occId:$index:$at",
          occId,
          index,
          at,
          title,
          input.body,
          false,
          // Blank sound names are treated as none.
          sound?.trim()?.takeIf { it.isNotEmpty() },
        )
      }
      // The entries are stored before being scheduled, and their ids are returned in wave order.
      createEvroNex().upsertGentle(entries)
      for (entry in entries) {
        AlarmReceiver.scheduleGentle(context, entry)
      }
      entries.map { it.id }
    }

    AsyncFunction("cancelGentle") { ids: List<String> ->
      AlarmReceiver.cancelGentle(context, ids)
    }

    // ---- Status queries ----

    AsyncFunction("getPendingGentleIds") {
      // Pending means not yet fired; getPresentedGentle below returns the fired ones.
      createEvroNex().getGentle().filter { !it.fired }.map { it.id }
    }

    AsyncFunction("getPresentedGentle") {
      createEvroNex().getGentle().filter { it.fired }.map {
        mapOf("id" to it.id, "occId" to it.occId, "at" to it.at.toDouble())
      }
    }

    AsyncFunction("peekGentleResponses") {
      createEvroNex().getGentleResponses().map {
        mapOf("occId" to it.occId, "action" to it.action, "key" to it.key, "ts" to it.ts.toDouble())
      }
    }

    AsyncFunction("takeLaunchGentleTap") {
      // Claim the tap exactly once.
      tapHandled = true
      // Prefers a tap parked by OnCreate or OnNewIntent; otherwise it parses the current intent
      // again, which gives null once its extras have been consumed. Clearing the field makes a
      // second call return null unless a new tap arrives.
      val tap = pendingTapResponse ?: parseTapIntent(appContext.currentActivity?.intent)
      pendingTapResponse = null
      return@AsyncFunction tap?.let {
        mapOf(
          "occId" to it.occId,
          "action" to it.action,
          "key" to it.key,
          "ts" to it.ts.toDouble(),
        )
      }
    }

    AsyncFunction("ackGentleResponses") { keys: List<String> ->
      createEvroNex().removeGentleResponses(keys)
      return@AsyncFunction
    }

    // ---- DND silenced observation APIs ----

    AsyncFunction("peekDndSilenced") {
      val store = createEvroNex()
      store.getDndSilenced().map {
        mapOf("occId" to it.occId, "ts" to it.ts.toDouble())
      }
    }

    AsyncFunction("ackDndSilenced") { keys: List<String> ->
      val store = createEvroNex()
      store.removeDndSilenced(keys)
      return@AsyncFunction
    }

    // ---- Battery optimization guidance ----

    Function("isIgnoringBatteryOptimizations") {
      val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      // true means the app is exempt from the system's battery optimizations.
      powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    Function("openBatteryOptimizationSettings") {
      val packageName = context.packageName

      // Try each settings screen in turn, ending with the app details page.
      val attempts = listOf(
        "request" to Intent(
          Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
          "package:$packageName".toUri(),
        ),
        "list" to Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        "details" to Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          "package:$packageName".toUri(),
        ),
      )

      // Tries the screens in order and returns the name of the first one that opens ("request",
      // "list" or "details"). ActivityNotFoundException or SecurityException moves on to the next
      // screen; if all three fail, it throws with the last error's message.
      var lastError: Throwable? = null
      for ((name, intent) in attempts) {
        try {
          context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
          return@Function name
        } catch (e: ActivityNotFoundException) {
          lastError = e
        } catch (e: SecurityException) {
          lastError = e
        }
      }

      throw IllegalStateException(
        "battery settings unavailable: ${lastError?.message}",
      )
    }

    // ---- Save image to device gallery ----
    //
    // Writes a jpeg to Pictures/Twnkle/.
    // `source` is either a bundled drawable resource name
    // or a content/file uri resolvable by the ContentResolver.

    AsyncFunction("saveImageToGallery") { source: String, displayName: String ->
      // MediaStore relative paths need API 29+.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        // Below Android 10 nothing is written and the call resolves false.
        return@AsyncFunction false
      }

      val resolver = context.contentResolver

      // IS_PENDING = 1 hides the new row from other apps until the bytes are written and the flag
      // is cleared below.
      val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Twnkle")
        put(MediaStore.Images.Media.IS_PENDING, 1)
      }

      val target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: throw IllegalStateException("相册写入失败")

      try {
        // A source containing "://" is opened as a URI; otherwise it is looked up as a drawable
        // name, and getIdentifier returns 0 when none exists, which leads to the throw.
        val input = if (source.contains("://")) {
          resolver.openInputStream(source.toUri())
        } else {
          val resId = context.resources.getIdentifier(source, "drawable", context.packageName)
          if (resId != 0) context.resources.openRawResource(resId) else null
        } ?: throw IllegalStateException("收款码图片读取失败")

        input.use { src ->
          val out = resolver.openOutputStream(target)
            ?: throw IllegalStateException("相册写入失败")
          out.use { dst -> src.copyTo(dst) }
        }

        // Clearing values makes the update change only IS_PENDING, which publishes the image.
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(target, values, null, null)
        true
      } catch (error: Throwable) {
        // Any failure deletes the inserted row so no empty pending entry stays behind, then
        // rethrows so the promise rejects.
        resolver.delete(target, null, null)
        throw error
      }
    }

    Function("getAuthorizationStatus") {
      // Reports only the POST_NOTIFICATIONS grant, unlike getAuthorizationState, which also
      // requires exact alarms.
      return@Function authorizationStatus()
    }

    // Schedule the alarm, then start the gentle-wave player if inputs were given.
    AsyncFunction("scheduleAlarm") { inputs: List<GentleWaveInput>?, _: Double?, _: String?, promise: Promise ->
      try {
        val context = appContext.reactContext!!
        // Null or empty inputs give false, an empty trigger list, and no wave sound, but
        // AlarmScheduler.scheduleAlarm is still called. The two ignored arguments affect nothing.
        val hasGentleWave = inputs?.isNotEmpty() == true

        // Schedule the alarm before starting any audio.
        val triggerTimes = DoubleArray(inputs?.size ?: 0) {
          // The initializer runs only when the size is above 0, which happens only when inputs is
          // non-null.
          inputs!![it].at
        }.toList()

        AlarmScheduler.scheduleAlarm(context, triggerTimes)

        // Start the gentle-wave sound player once the alarm is scheduled.
        if (hasGentleWave) {
          GentleWaveSoundPlayer.play(context)
        }

        promise.resolve(hasGentleWave)
      } catch (e: Exception) {
        // Any exception from scheduling or playback rejects with code SCHEDULE_FAILED.
        promise.reject("SCHEDULE_FAILED", e.message, e)
      }
    }

    AsyncFunction("cancelAlarm") { _: String, promise: Promise ->
      val context = appContext.reactContext!!
      // The id argument is ignored: the scheduled alarm is cancelled and the streaming session
      // closed in every case.
      AlarmScheduler.cancelAlarm(context)
      StreamingAudioSessionManager.closeSession()
      promise.resolve(null)
    }

    AsyncFunction("getScheduledAlarmIds") {
      // Always resolves an empty list.
      listOf<String>()
    }

    AsyncFunction("snoozeAlarm") { _: String, _: Double, promise: Promise ->
      promise.reject("UNSUPPORTED", "Snooze is only supported on iOS", null)
    }

    // No-op on Android.
    AsyncFunction("installJSIBindings") { _: Any? -> null }

    // Set the next track generation callback: store the generator closure in StreamingAudioSessionManager.
    AsyncFunction("setNextTrackGenerator") { sessionId: String, callback: GenerateNextTrackCallback, promise: Promise ->
      StreamingAudioSessionManager.setGenerator {
        // sessionId is passed as the alarmId each time the stored generator runs.
        callback.generateNextTrack(userId = "", alarmId = sessionId)
      }
      promise.resolve(null)
    }

    // Close the streaming session, release resources, and clear alarm state.
    AsyncFunction("closeStreamingSession") { sessionId: String, promise: Promise ->
      StreamingAudioSessionManager.closeSession()
      // Only cancel the native alarm if this session was the active alarm firing
      if (AlarmRingService.streamingSessionId == sessionId) {
        // The streaming session is closed on every call, but the alarm is cancelled and the ring
        // service's session id cleared only when sessionId matches it.
        val context = appContext.reactContext!!
        AlarmScheduler.cancelAlarm(context)
        AlarmRingService.streamingSessionId = null
      }
      promise.resolve(null)
    }

    // Play a sound preview from the app's raw resources.
    AsyncFunction("playSound") { soundName: String, promise: Promise ->
      val context = appContext.reactContext!!
      try {
        // Releases any earlier playSound player; the previewSound player is left alone.
        stopPreviewPlayer()

        val resId = AlarmRingService.getRawResourceId(context, soundName)
        // A result of 0 means no raw resource matches the name, so the call rejects with
        // SOUND_NOT_FOUND.
        if (resId == 0) {
          promise.reject("SOUND_NOT_FOUND", "No sound found for: $soundName", null)
          return@AsyncFunction
        }
        val player = MediaPlayer()
        val descriptor = context.resources.openRawResourceFd(resId)
        player.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
        descriptor.close()

        player.setAudioAttributes(
          android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_ALARM)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        )
        player.isLooping = false
        player.setVolume(1f, 1f)

        // The field is set before preparing, so stopSound can release the player even while it is
        // still preparing; completion clears the field.
        previewPlayer = player
        player.setOnPreparedListener(StartOnPreparedListener)
        player.setOnCompletionListener(CompletionListener(this@AlarmKitModule))
        player.prepareAsync()
        promise.resolve(null)
      } catch (e: Exception) {
        // An exception here resolves with null, the same value as success.
        promise.resolve(null)
      }
    }

    // Stop any currently playing sound
    AsyncFunction("stopSound") { promise: Promise ->
      stopPreviewPlayer()
      promise.resolve(null)
    }

    // Schedule a local notification that fires about 10 seconds from now.
    AsyncFunction("showAppUpdateWarning") { title: String, body: String, promise: Promise ->
      val context = appContext.reactContext!!
      val notificationHelper = NotificationHelper()
      val reason = "app-update"
      // The notification is due 10,000 ms after now, with reason "app-update".
      notificationHelper.scheduleMissedNotification(
        context,
        System.currentTimeMillis() + 10_000,
        title,
        body,
        reason,
      )
      promise.resolve(null)
    }

    // Log a message to logcat under a "Twnkle."-prefixed tag
    Function("log") { prefix: String, message: String ->
      Log.i("Twnkle.$prefix", message)
    }

    // Record that the app successfully checked conditions and confirmed the phone
    // will ring.
    AsyncFunction("markAlarmCheckSuccess") { promise: Promise ->
      val context = appContext.reactContext!!
      MissedAlarmMonitor.markCheckSuccess(context)
      promise.resolve(null)
    }

    // Check if the "keep the app installed" notification should be shown now.
    AsyncFunction("shouldShowInstallReminder") { promise: Promise ->
      val context = appContext.reactContext!!
      // Resolves with whatever shouldShowReminderNotification returns.
      promise.resolve(MissedAlarmMonitor.shouldShowReminderNotification(context))
    }
  }

  // Notification permission status; always "granted" below Android 13
  private fun authorizationStatus(): String {
    // Below Android 13 notifications need no runtime permission, so "granted" is returned.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      val permission = Manifest.permission.POST_NOTIFICATIONS
      val status = ActivityCompat.checkSelfPermission(appContext.reactContext!!, permission)
      if (status == PackageManager.PERMISSION_GRANTED) "granted" else "denied"
    } else {
      "granted"
    }
  }

  private fun stopPreviewPlayer() {
    previewPlayer?.apply {
      // An exception from stop (a player still preparing or in error) is ignored, so the player is
      // still released and the field cleared below.
      try {
        stop()
      } catch (_: Exception) {}
      release()
    }
    previewPlayer = null
  }

  // MARK: - Preview player

  private var previewPlayer: MediaPlayer? = null

  /**
   * A single stateless listener shared by every playSound player; it starts playback once
   * preparation ends.
   */
  private object StartOnPreparedListener : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) { mp.start() }
  }

  /**
   * Holds the module so that finishing playback releases previewPlayer and clears the field.
   */
  private class CompletionListener(
    private val owner: AlarmKitModule,
  ) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
      owner.stopPreviewPlayer()
    }
  }

  companion object {
    @Volatile
    private var instance: AlarmKitModule? = null

    /**
     * True only when a module is registered and sendEvent did not throw; false tells the caller
     * the event was not delivered.
     */
    fun sendGentleResponse(response: GentleResponse): Boolean =
      instance?.run {
        runCatching {
          sendEvent(
            "onGentleResponse",
            mapOf(
              "occId" to response.occId,
              "action" to response.action,
              "key" to response.key,
              "ts" to response.ts.toDouble(),
            ),
          )
          true
        }.getOrDefault(false)
      } ?: false
  }

  /**
   * Holds at most one undelivered tap, until takeLaunchGentleTap takes it.
   */
  @Volatile
  private var pendingTapResponse: GentleResponse? = null

  /**
   * False until JS claims the launch tap; OnCreate and OnDestroy reset it.
   */
  @Volatile
  private var tapHandled = false
}
