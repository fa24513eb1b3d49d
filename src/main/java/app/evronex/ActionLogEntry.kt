package app.evronex

/** A stop or snooze of a strong alarm. */
data class ActionLogEntry(
    val alarmId: String,
    val action: String,
    val ts: Long,
)
