package app.epub.viewer

/**
 * Passes value to fontSizeListener when run; does nothing without a listener.
 */
class FontSizeChangeTask(private val owner: EpubSettingsDelegate.SettingsDialogFragment, private val value: Float) : Runnable {
    override fun run() {
        owner.fontSizeListener?.onFontSizeChanged2(value)
    }
}
