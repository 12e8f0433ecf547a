/*
 * Runnable that forwards a font-size value to the settings fragment's listener, skipped when the
 * listener is unset.
 */
package app.epub.viewer

class FontSizeChangeTask(private val owner: SettingsFragmentHost.SettingsFragment, private val value: Float) : Runnable {
    override fun run() {
        owner.onFontSizeChangedListener?.onFontSizeChanged(value)
    }
}
