package app.evronex

/** One wave of a gentle reminder; `fired` is set once its notification was posted. */
data class GentleAlarmEntry(
    val id: String,
    val occId: String,
    val seq: Int,
    val at: Long,
    val title: String,
    val body: String,
    val fired: Boolean,
    val place: String?,
)
