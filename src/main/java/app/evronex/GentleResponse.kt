package app.evronex

/** An answer to a gentle reminder; `key` is "<waveId>:<action>". */
data class GentleResponse(
    val occId: String,
    val action: String,
    val key: String,
    val ts: Long,
)
