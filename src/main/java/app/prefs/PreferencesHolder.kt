/*
 * Opens the preferences file named after the app package in mode 0 (private) on first access, then
 * reuses it.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences

class PreferencesHolder(context: Context) {
    val context = context
    val preferences: SharedPreferences by lazy { this.context.getSharedPreferences(
        this.context.getPackageName(),
        0
    ) }
}
