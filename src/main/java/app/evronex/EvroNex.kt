/*
 * Keeps alarm chains, an action log, gentle and strong alarm lists, gentle responses and silenced
 * occurrences in one SharedPreferences file, each as a JSON string under its own key. Each public
 * method takes the shared companion lock, reads the whole string for its key, changes it in memory
 * and writes it back with a synchronous commit. The private load and save helpers take no lock, so
 * they must only be called inside synchronized(lock). Otherwise two read-modify-write cycles could
 * interleave, and one write would overwrite the other.
 */
package app.evronex

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Persists alarm state as JSON strings in SharedPreferences. */
internal class EvroNex(context: Context) {
    /**
     * Only the application context is used, so this store never refers to the context it was
     * given, such as an activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences("twnkle.alarmkit", Context.MODE_PRIVATE)

    /**
     * Every id in the list maps to the same full array, so any member can look up the whole chain.
     * For example, [a, b, c] stores a, b and c each as [a, b, c]. Keys for other chains stay, and
     * an id already present is overwritten. Returns whether the commit succeeded.
     */
    fun setAlarmChain(ids: List<String>): Boolean = synchronized(lock) {
        val obj = JSONObject(prefs.getString("alarmChains", "{}") ?: "{}")
        val arr = JSONArray(ids)
        for (id in ids) obj.put(id, arr)
        prefs.edit().putString("alarmChains", obj.toString()).commit()
    }

    /**
     * Returns the other members of the chain, leaving out id itself. After the example above, "b"
     * gives [a, c], and an id with no entry gives an empty list.
     */
    fun getAlarmChain(id: String): List<String> = synchronized(lock) {
        val obj = JSONObject(prefs.getString("alarmChains", "{}") ?: "{}")
        val arr = obj.optJSONArray(id) ?: return listOf()
        (0 until arr.length()).map { i -> arr.getString(i) }.filter { it != id }
    }

    /**
     * Appends a row stamped with the current wall-clock time. Nothing here trims the log; rows
     * leave only through clearActionLog or removeActionLogEntries.
     */
    fun logAction(alarmId: String, action: String): Boolean = synchronized(lock) {
        val arr = JSONArray(prefs.getString("actionLog", "[]") ?: "[]")
        arr.put(JSONObject().put("alarmId", alarmId).put("action", action).put("ts", System.currentTimeMillis()))
        prefs.edit().putString("actionLog", arr.toString()).commit()
    }

    fun clearActionLog(): Boolean = synchronized(lock) {
        prefs.edit().remove("actionLog").commit()
    }

    fun getActionLog(): List<ActionLogEntry> = synchronized(lock) {
        val arr = JSONArray(prefs.getString("actionLog", "[]") ?: "[]")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            ActionLogEntry(o.getString("alarmId"), o.getString("action"), o.getLong("ts"))
        }
    }

    /** Removes the action-log rows whose "alarmId:action:ts" key (alarmId lowercased) is in [keys]. */
    fun removeActionLogEntries(keys: List<String>) = synchronized(lock) {
        val keySet = keys.toSet()
        val arr = JSONArray(prefs.getString("actionLog", "[]") ?: "[]")
        val kept = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Only the stored alarmId is lowercased, so callers must build keys the same way. A
            // row for "ABC" with action "snooze" at ts 1700 matches only the key
            // "abc:snooze:1700".
            val k = "${o.getString("alarmId").lowercase()}:${o.getString("action")}:${o.getLong("ts")}"
            if (k !in keySet) kept.put(o)
        }
        // Writes only when at least one row was dropped, so a call that matches no key does not
        // commit.
        if (kept.length() != arr.length()) prefs.edit().putString("actionLog", kept.toString()).commit()
    }

    /**
     * Entries whose id matches one of the given waves are dropped and the waves are appended.
     * Untouched entries keep their order, and the given waves end up last.
     */
    fun upsertGentle(waves: List<GentleAlarmEntry>) = synchronized(lock) {
        val ids = waves.map { it.id }.toSet()
        saveGentle(loadGentle().filter { it.id !in ids } + waves)
    }

    fun findGentle(id: String): GentleAlarmEntry? = synchronized(lock) { loadGentle().find { it.id == id } }

    fun removeGentle(ids: Collection<String>) = synchronized(lock) {
        saveGentle(loadGentle().filter { it.id !in ids })
    }

    fun getGentle(): List<GentleAlarmEntry> = synchronized(lock) { loadGentle() }

    fun markGentleFired(id: String) = synchronized(lock) {
        // An unknown id leaves every entry unchanged, but the list is still written back.
        saveGentle(loadGentle().map { if (it.id == id) it.copy(fired = true) else it })
    }

    fun upsertStrong(alarm: Alarm) = synchronized(lock) {
        // Replacing an alarm also moves it to the end of the stored list.
        saveStrong(loadStrong().filterNot { it.id == alarm.id } + alarm)
    }

    fun findStrong(id: String): Alarm? = synchronized(lock) { loadStrong().find { it.id == id } }

    fun removeStrong(ids: Collection<String>) = synchronized(lock) {
        saveStrong(loadStrong().filterNot { it.id in ids })
    }

    /** Drops the alarmChains entries keyed by [ids]. */
    fun removeAlarmChains(ids: Collection<String>): Boolean = synchronized(lock) {
        val obj = JSONObject(prefs.getString("alarmChains", "{}") ?: "{}")
        for (id in ids) obj.remove(id)
        prefs.edit().putString("alarmChains", obj.toString()).commit()
    }

    fun getStrong(): List<Alarm> = synchronized(lock) { loadStrong() }

    fun getGentleResponses(): List<GentleResponse> = synchronized(lock) { loadGentleResponses() }

    fun addGentleResponse(r: GentleResponse) = synchronized(lock) {
        // Keeps only the newest 50. Adding one to a full list of 50 drops the oldest entry.
        saveGentleResponses((loadGentleResponses() + r).takeLast(50))
    }

    fun removeGentleResponses(keys: List<String>) = synchronized(lock) {
        val drop = keys.toSet()
        val all = loadGentleResponses()
        val kept = all.filterNot { it.key in drop }
        if (kept.size != all.size) saveGentleResponses(kept)
    }

    fun addDndSilenced(occId: String, ts: Long) = synchronized(lock) {
        val all = loadDndSilenced()
        // A second call with an occId that is already stored is ignored, even if its ts differs.
        // New entries are capped at the last 50.
        if (all.none { it.occId == occId }) saveDndSilenced((all + DndSilenced(occId, ts)).takeLast(50))
    }

    fun getDndSilenced(): List<DndSilenced> = synchronized(lock) { loadDndSilenced() }

    /** Marks every silenced entry as notified; returns how many were not notified before. */
    fun markDndNotified(): Int = synchronized(lock) {
        val all = loadDndSilenced()
        val pending = all.count { !it.notified }
        // Skips the write when every entry was already notified, and still returns 0 in that case.
        if (pending > 0) saveDndSilenced(all.map { if (it.notified) it else it.copy(notified = true) })
        pending
    }

    fun removeDndSilenced(occIds: List<String>) = synchronized(lock) {
        val all = loadDndSilenced()
        val kept = all.filterNot { it.occId in occIds }
        if (kept.size != all.size) saveDndSilenced(kept)
    }

    private fun loadGentle(): List<GentleAlarmEntry> {
        val arr = JSONArray(prefs.getString("gentle", "[]") ?: "[]")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A row without "fired" reads as false. "place" round-trips through JSON null, so an
            // absent place comes back as Kotlin null.
            GentleAlarmEntry(o.getString("id"), o.getString("occId"), o.getInt("seq"), o.getLong("at"),
                o.getString("title"), o.getString("body"), o.optBoolean("fired"),
                if (o.isNull("place")) null else o.getString("place"))
        }
    }

    private fun loadStrong(): List<Alarm> {
        val arr = JSONArray(prefs.getString("strong", "[]") ?: "[]")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Alarm(o.getString("id"), o.getLong("fireAt"), o.getString("title"), o.getInt("snoozeMinutes"), o.getString("state"))
        }
    }

    private fun loadGentleResponses(): List<GentleResponse> {
        val arr = JSONArray(prefs.getString("gentleResponses", "[]") ?: "[]")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A row without "ts" reads as 0.
            GentleResponse(o.getString("occId"), o.getString("action"), o.getString("key"), o.optLong("ts", 0))
        }
    }

    private fun loadDndSilenced(): List<DndSilenced> {
        val arr = JSONArray(prefs.getString("gentleDndSilenced", "[]") ?: "[]")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A row without "notified" reads as false.
            DndSilenced(o.getString("occId"), o.getLong("ts"), o.optBoolean("notified", false))
        }
    }

    private fun saveGentle(list: List<GentleAlarmEntry>) {
        val arr = JSONArray()
        list.forEach {
            // JSONObject.NULL is stored for a missing place because put with a plain null would
            // remove the key rather than record it.
            arr.put(JSONObject().put("id", it.id).put("occId", it.occId).put("seq", it.seq)
                .put("at", it.at).put("title", it.title).put("body", it.body).put("fired", it.fired)
                .put("place", it.place ?: JSONObject.NULL))
        }
        prefs.edit().putString("gentle", arr.toString()).commit()
    }

    private fun saveStrong(list: List<Alarm>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("id", it.id).put("fireAt", it.fireAt).put("title", it.title)
                .put("snoozeMinutes", it.snoozeMinutes).put("state", it.state))
        }
        prefs.edit().putString("strong", arr.toString()).commit()
    }

    private fun saveGentleResponses(list: List<GentleResponse>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("occId", it.occId).put("action", it.action).put("key", it.key).put("ts", it.ts))
        }
        prefs.edit().putString("gentleResponses", arr.toString()).commit()
    }

    private fun saveDndSilenced(list: List<DndSilenced>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("occId", it.occId).put("ts", it.ts).put("notified", it.notified)) }
        prefs.edit().putString("gentleDndSilenced", arr.toString()).commit()
    }

    /**
     * A companion object, so every EvroNex instance in the process shares the same lock around
     * each read-modify-write.
     */
    companion object {
        /** Shared by all instances; guards every load/save pair. */
        private val lock = Any()
    }
}
