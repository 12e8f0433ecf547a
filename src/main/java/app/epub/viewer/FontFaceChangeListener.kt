/*
 * Maps the checked font-face button to a font face, stores its raw value under FONT_FACE in the
 * fragment's arguments, and posts a follow-up task to the main thread.
 */
package app.epub.viewer

import android.widget.RadioGroup
import com.talbeza.android.publus.epub.EpubViewerSettingRepository
import app.epub.viewer.SettingsFragmentHost.SettingsFragment
import app.webview.SwitchTaskRunnable
import jp.omni7.sevennet_br.R

/**
Listener to change font face
 */
class FontFaceChangeListener(
    private val fragment: SettingsFragment
) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Any other id, including -1 when the group is cleared, falls back to the system default.
        val fontFace = when (checkedId) {
            R.id.fontface_sans_serif -> EpubViewerSettingRepository.FontFace.SANS_SERIF //The case when SANS_SERIF is selected
            R.id.fontface_serif -> EpubViewerSettingRepository.FontFace.SERIF //The case when SERIF is selected
            else -> EpubViewerSettingRepository.FontFace.SYSTEM_DEFAULT
        }
        // Throws if the fragment has no arguments bundle.
        fragment.arguments!!.putString(
            "FONT_FACE",
            fontFace.rawValue
        )
        // Posting rather than calling directly runs the follow-up after this callback returns.
        android.os.Handler(android.os.Looper.getMainLooper())
            .post(SwitchTaskRunnable(2, fragment, fontFace))
    }
}
