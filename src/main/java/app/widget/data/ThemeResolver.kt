package app.widget.data

import android.content.Context

/**
 * The widgets' settings in the preferences "twnkle.widget": the snapshot JSON that JavaScript
 * hands over, whether the widgets are unlocked, and the equipped ring, which names the theme.
 */
class ThemeResolver(context: Context) {
  private val prefs = context.applicationContext.getSharedPreferences("twnkle.widget", Context.MODE_PRIVATE)

  fun getRawData(): String? = prefs.getString("snapshot", null)

  fun saveSnapshot(json: String) {
    prefs.edit().putString("snapshot", json).apply()
  }

  fun isUnlocked(): Boolean = widgetsUnlocked

  fun hasWidgetsUnlocked(): Boolean = prefs.contains("widgetsUnlocked")

  var widgetsUnlocked: Boolean
    get() = prefs.getBoolean("widgetsUnlocked", false)
    set(value) = prefs.edit().putBoolean("widgetsUnlocked", value).apply()

  /** Returns true when the ring changed. */
  fun setEquippedRing(ring: String): Boolean {
    if (prefs.getString("equippedRing", null) == ring) return false
    prefs.edit().putString("equippedRing", ring).apply()
    return true
  }

  /** The theme of the equipped ring, or null when none is equipped. */
  fun getTheme(): String? = prefs.getString("equippedRing", null)
}
