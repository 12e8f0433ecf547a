/*
 * Sets the enabled state of each child of the settings fragment's font-face and font-size radio
 * groups, so both can be locked or unlocked together from a posted task.
 */
package app.epub.viewer

import app.epub.viewer.SettingsFragmentHost.SettingsFragment

/**
Runnable to enable / disable widget
 */
class ViewEnableTask(
    private val fragment: SettingsFragment,
    private val mode: Int
) : Runnable {
    override fun run() {
        // mode 0 enables the widgets, any other mode disables them
        val enable = mode == 0
        val fontFaceCount = fragment.fontFaceRadioGroup.childCount
        // Children are set one by one, since enabling or disabling a RadioGroup itself does not
        // reach its buttons.
        for (i in 0 until fontFaceCount) {
            val v = fragment.fontFaceRadioGroup.getChildAt(i)
            v.isEnabled = enable
        }
        val fontSizeCount = fragment.fontSizeRadioGroup.childCount
        for (i in 0 until fontSizeCount) {
            val w = fragment.fontSizeRadioGroup.getChildAt(i)
            w.isEnabled = enable
        }
    }
}
