/*
 * Turns the checked font-size button into a size value, records it under FONT_SIZE in the
 * fragment's arguments and posts a FontSizeChangeTask with it to the main thread.
 */
package app.epub.viewer

import android.widget.RadioGroup
import app.epub.viewer.SettingsFragmentHost.SettingsFragment
import jp.omni7.sevennet_br.R

/**
Listener to change font size
 */
class FontSizeChangeListener(
    private val fragment: SettingsFragment
) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Any other id gets 70.
        val fontSize = when (checkedId) {
            R.id.fontsize_max -> 140f
            R.id.fontsize_large -> 120f
            R.id.fontsize_middle -> 100f
            else -> 70f
        }

        fragment.arguments!!
            .putFloat("FONT_SIZE", fontSize)
        // Posted, so the size change runs after this callback returns.
        android.os.Handler(android.os.Looper.getMainLooper())
            .post(FontSizeChangeTask(fragment, fontSize))
    }
}
