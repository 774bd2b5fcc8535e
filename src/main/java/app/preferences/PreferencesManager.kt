package app.preferences

import android.content.Context

/**
 * The app's own settings, kept in its default shared preferences.
 */
class PreferencesManager(context: Context) {
  private val preferences =
      context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

  fun isAcRequired(): Boolean {
    return preferences.getBoolean("ac_required", false)
  }

  fun getConsentLevel(): Int {
    return preferences.getInt("consent_level", 0)
  }

  /**
   * The collection level handed to the SDK; ON is the SDK's standard collection (state 2).
   */
  enum class ConsentLevel(val value: Int) {
    ON(2)
  }
}
