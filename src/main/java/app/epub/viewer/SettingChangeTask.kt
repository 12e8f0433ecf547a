/*
 * Runnable that forwards a style value to the fragment's style listener, if one is set.
 */
package app.epub.viewer

class SettingChangeTask(private val owner: SettingsFragmentHost.SettingsFragment, private val value: Int) : Runnable {
    override fun run() {
        owner.onStyleChangedListener?.onStyleChanged(value)
    }
}
