package expo.modules.alarmkit

/** Keeps the JavaScript generator that is asked for the next track when a track ends. */
object StreamingAudioSessionManager {
  @Volatile private var generator: (() -> Unit)? = null

  fun setGenerator(next: () -> Unit) {
    generator = next
  }

  /** A track ended: ask the generator of the open session, if any, for the next one. */
  fun onTrackEnded() {
    generator?.invoke()
  }

  /** Ends the session: the gentle-wave player stops and no generator is asked any more. */
  fun closeSession() {
    generator = null
    GentleWaveSoundPlayer.stop()
  }
}
