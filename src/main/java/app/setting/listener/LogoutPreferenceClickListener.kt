/*
 * Shows a logout confirmation dialog when the logout preference is tapped. OK is wired to
 * AsyncTaskLogTarget with the fragment and 1, and cancel only dismisses.
 */
package app.setting.listener

import android.app.AlertDialog
import androidx.preference.Preference
import com.talbeza.android.publus.setting.SettingFragment
import app.rental.expiry.AsyncTaskLogTarget

class LogoutPreferenceClickListener(private val owner: Any): Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        // owner must be a SettingFragment or this cast throws.
        val fragment = owner as SettingFragment
        AlertDialog.Builder(fragment.activity)
                .setTitle("ログアウト")
                .setMessage("ログアウトしますか")
                .setPositiveButton("OK", AsyncTaskLogTarget(fragment, 1))
                .setNegativeButton("キャンセル", null)
                .show()
        // Returning true marks the click as handled.
        return true
    }
}
