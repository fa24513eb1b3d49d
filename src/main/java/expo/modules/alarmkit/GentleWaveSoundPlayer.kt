/*
 * Holds one shared MediaPlayer. play releases any earlier player, then plays the selected reminder
 * sound once as alarm audio. When the sound finishes, the player is released and
 * StreamingAudioSessionManager asks its generator for the next track.
 */
package expo.modules.alarmkit

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import app.evronex.ReminderNotifications

/** Plays the gentle-wave sound (the selected reminder sound); when it ends, the session is asked for the next track. */
object GentleWaveSoundPlayer {
  private var player: MediaPlayer? = null

  fun play(context: Context) {
    stop()
    val uri = ReminderNotifications.soundUri(context, "twnkle_" + ReminderNotifications.selectedSoundId(context))
      ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ?: return
    player = MediaPlayer().apply {
      setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
      setDataSource(context.applicationContext, uri)
      setOnPreparedListener { start() }
      setOnCompletionListener {
        stop()
        StreamingAudioSessionManager.onTrackEnded()
      }
      prepareAsync()
    }
  }

  fun stop() {
    player?.release()
    player = null
  }
}
