package expo.modules.alarmkit

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import f7.c_2
import h7.u_2

class AlarmKitModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("AlarmKit")

    // Request notification permission and resolve with the resulting status
    AsyncFunction("requestAuthorization") { promise: u_2 ->
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val permissions = appContext.permissions
        if (permissions != null) {
          // The status is resolved inside the permission callback, so it reflects the user's
          // answer.
          permissions.askForPermissions(
            c_2 { promise.resolve(authorizationStatus()) },
            Manifest.permission.POST_NOTIFICATIONS,
          )
          // Returning here keeps the promise from being resolved a second time below.
          return@AsyncFunction
        }
      }
      // Reached below Android 13 or when no permissions object is available.
      promise.resolve(authorizationStatus())
    }

    Function("getAuthorizationStatus") {
      return@Function authorizationStatus()
    }

    // Schedule the alarm, then start the gentle-wave player if inputs were given.
    AsyncFunction("scheduleAlarm") { inputs: List<GentleWaveInput>?, _: Double?, _: String?, promise: u_2 ->
      try {
        val context = appContext.reactContext!!
        // A null or empty list gives false, so no gentle-wave player is started.
        val hasGentleWave = inputs?.isNotEmpty() == true

        // Schedule the alarm before starting any audio.
        val triggerTimes = DoubleArray(inputs?.size ?: 0) {
          // `!!` is safe here: the initializer only runs when the size is above zero, which means
          // inputs is non-null.
          inputs!![it].at
        }.toList()

        // Runs even when the list is empty, with no trigger times.
        AlarmScheduler.scheduleAlarm(context, triggerTimes)

        // Start the gentle-wave sound player once the alarm is scheduled.
        if (hasGentleWave) {
          GentleWaveSoundPlayer.play(context)
        }

        promise.resolve(hasGentleWave)
      } catch (e: Exception) {
        promise.reject("SCHEDULE_FAILED", e.message, e)
      }
    }

    AsyncFunction("cancelAlarm") { _: String, promise: u_2 ->
      val context = appContext.reactContext!!
      AlarmScheduler.cancelAlarm(context)
      StreamingAudioSessionManager.closeSession()
      promise.resolve(null)
    }

    AsyncFunction("getScheduledAlarmIds") {
      // Always resolves to an empty list.
      listOf<String>()
    }

    AsyncFunction("snoozeAlarm") { _: String, _: Double, promise: u_2 ->
      promise.reject("UNSUPPORTED", "Snooze is only supported on iOS", null)
    }

    // No-op on Android.
    AsyncFunction("installJSIBindings") { _: Any? -> null }

    // Set the next track generation callback: store the generator closure in StreamingAudioSessionManager.
    AsyncFunction("setNextTrackGenerator") { sessionId: String, callback: GenerateNextTrackCallback, promise: u_2 ->
      StreamingAudioSessionManager.setGenerator {
        callback.generateNextTrack(userId = "", alarmId = sessionId)
      }
      promise.resolve(null)
    }

    // Close the streaming session, release resources, and clear alarm state.
    AsyncFunction("closeStreamingSession") { sessionId: String, promise: u_2 ->
      StreamingAudioSessionManager.closeSession()
      // Only cancel the native alarm if this session was the active alarm firing
      if (AlarmService.streamingSessionId == sessionId) {
        val context = appContext.reactContext!!
        AlarmScheduler.cancelAlarm(context)
        AlarmService.streamingSessionId = null
      }
      promise.resolve(null)
    }

    // Play a sound preview from the app's raw resources.
    AsyncFunction("playSound") { soundName: String, promise: u_2 ->
      val context = appContext.reactContext!!
      try {
        // Releases any earlier preview, so at most one preview plays at a time.
        stopPreviewPlayer()
        val player = MediaPlayer()

        val resId = AlarmService.getRawResourceId(context, soundName)
        // A zero id counts as not found and rejects the promise.
        if (resId == 0) {
          promise.reject("SOUND_NOT_FOUND", "No sound found for: $soundName", null)
          return@AsyncFunction
        }
        val descriptor = context.resources.openRawResourceFd(resId)
        player.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
        // The descriptor can be closed once setDataSource has returned.
        descriptor.close()

        player.setAudioAttributes(
          android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_ALARM)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        )
        player.isLooping = false
        player.setVolume(1f, 1f)

        // Stored before preparing, so stopSound during preparation can release it.
        previewPlayer = player
        player.setOnPreparedListener(StartOnPreparedListener)
        player.setOnCompletionListener(CompletionListener(this@AlarmKitModule))
        // Returns at once; playback starts in StartOnPreparedListener after the promise resolves.
        player.prepareAsync()
        promise.resolve(null)
      } catch (e: Exception) {
        // Playback errors resolve with null instead of rejecting.
        promise.resolve(null)
      }
    }

    // Stop any currently playing sound
    AsyncFunction("stopSound") { promise: u_2 ->
      stopPreviewPlayer()
      promise.resolve(null)
    }

    // Schedule a local notification that fires about 10 seconds from now.
    AsyncFunction("showAppUpdateWarning") { title: String, body: String, promise: u_2 ->
      val context = appContext.reactContext!!
      val notificationHelper = NotificationHelper()
      val reason = "app-update"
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
    AsyncFunction("markAlarmCheckSuccess") { promise: u_2 ->
      val context = appContext.reactContext!!
      MissedAlarmMonitor.markCheckSuccess(context)
      promise.resolve(null)
    }

    // Check if the "keep the app installed" notification should be shown now.
    AsyncFunction("shouldShowInstallReminder") { promise: u_2 ->
      val context = appContext.reactContext!!
      promise.resolve(MissedAlarmMonitor.shouldShowReminderNotification(context))
    }

  }

  // Notification permission status; always "granted" below Android 13
  private fun authorizationStatus(): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      val permission = Manifest.permission.POST_NOTIFICATIONS
      val status = ActivityCompat.checkSelfPermission(appContext.reactContext!!, permission)
      // Any result other than PERMISSION_GRANTED is reported as "denied".
      if (status == PackageManager.PERMISSION_GRANTED) "granted" else "denied"
    } else {
      "granted"
    }
  }

  private fun stopPreviewPlayer() {
    previewPlayer?.apply {
      // Exceptions from stop or release are ignored, so the field is still cleared below.
      try {
        stop()
        release()
      } catch (_: Exception) {}
    }
    previewPlayer = null
  }

  // MARK: - Preview player

  private var previewPlayer: MediaPlayer? = null

  /**
   * Stateless, so one shared instance serves every player.
   */
  private object StartOnPreparedListener : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) { mp.start() }
  }

  /**
   * Holds the module so a finished preview clears and releases previewPlayer.
   */
  private class CompletionListener(
    private val owner: AlarmKitModule,
  ) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
      owner.stopPreviewPlayer()
    }
  }
}
