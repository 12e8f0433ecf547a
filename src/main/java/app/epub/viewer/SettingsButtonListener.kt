/*
 * Opens the viewer settings dialog on a button tap: hides the bars, switches the navigation mode
 * to Settings, and packs the current font face, font size, margin and content format into the
 * arguments of a new SettingsFragment before showing it with the SETTINGS tag.
 */
package app.epub.viewer

import android.os.Bundle
import android.view.View
import app.bookshelf.series.AppFiles
import app.ui.util.ActivityUtils
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.android.publus.epub.PageIndexComposable.Companion.NavigationBarMode
import jp.omni7.sevennet_br.R

class SettingsButtonListener(
    private val host: ToolBarController,
    private val activity: EpubViewerActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        host.hideBars()
        host.switchMode(NavigationBarMode.Settings)
        val settingsFragmentHost = activity.settingsPanel
        val args = Bundle().apply {
            // These keys must match what SettingsFragment.onCreateContentView reads; the margin
            // goes under STYLE, where 1 selects the simple style.
            putString(
                "FONT_FACE",
                settingsFragmentHost.settingRepository.fontFace.rawValue
            )
            putFloat("FONT_SIZE", settingsFragmentHost.settingRepository.fontSize)
            putInt("STYLE", settingsFragmentHost.settingRepository.margin)
            putInt("CONTENT_FORMAT", settingsFragmentHost.contentFormat.rawValue)
        }
        val hostActivity = settingsFragmentHost.activity
        args.putString("positive_text", null)
        args.putString("negative_text", null)
        args.putBoolean("IS_CANCELABLE", true)
        val settingsFragment = SettingsFragmentHost.SettingsFragment()
        // args is handed to putArguments before being attached to the fragment, so the fragment
        // receives the bundle as that call leaves it.
        AppFiles.putArguments(
            hostActivity,
            args,
            hostActivity.getString(R.string.epub_viewer_settings_title),
            null,
            R.layout.dialog_epub_viewer_settings
        )
        settingsFragment.arguments = args
        ActivityUtils.showDialogSafely(
            hostActivity,
            settingsFragment,
            EpubViewerActivity.FragmentTag.SETTINGS.name
        )
    }
}
