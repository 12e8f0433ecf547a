/*
 * Saves the chosen style as an integer under STYLE in the fragment's arguments, then posts a
 * SettingChangeTask with it to the main thread.
 */
package app.epub.viewer

import android.widget.RadioGroup
import app.epub.viewer.SettingsFragmentHost.SettingsFragment
import jp.omni7.sevennet_br.R

/**
Listener to change style
 */
class StyleChangeListener(
    private val fragment: SettingsFragment
) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // 1 for the simple style, 0 otherwise
        val style = if (checkedId == R.id.style_simple) 1 else 0

        // Throws if the fragment has no arguments bundle.
        fragment.arguments!!
            .putInt("STYLE", style)
        android.os.Handler(android.os.Looper.getMainLooper())
            .post(SettingChangeTask(fragment, style))
    }
}
