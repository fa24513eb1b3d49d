package app.evronex

/** A strong alarm; `state` is "scheduled", or "alerting" while it rings. */
data class Alarm(
    val id: String,
    val fireAt: Long,
    val title: String,
    val snoozeMinutes: Int,
    val state: String,
)
