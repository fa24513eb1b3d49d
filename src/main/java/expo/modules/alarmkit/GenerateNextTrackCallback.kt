package expo.modules.alarmkit

/** The JavaScript function that generates the next track of a streaming session. */
interface GenerateNextTrackCallback {
  fun generateNextTrack(userId: String, alarmId: String)
}
