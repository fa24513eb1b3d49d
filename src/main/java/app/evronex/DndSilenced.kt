package app.evronex

/** A silenced occurrence; `notified` is set once the entry has been reported. */
internal data class DndSilenced(
    val occId: String,
    val ts: Long,
    val notified: Boolean = false,
)
