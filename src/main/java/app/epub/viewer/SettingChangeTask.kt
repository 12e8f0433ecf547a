package app.epub.viewer

/**
 * Passes value to settingChangeListener when run; does nothing without a listener.
 */
class SettingChangeTask(private val owner: EpubSettingsDelegate.SettingsDialogFragment, private val value: Int) : Runnable {
    override fun run() {
        owner.settingChangeListener?.onSettingChanged(value)
    }
}
