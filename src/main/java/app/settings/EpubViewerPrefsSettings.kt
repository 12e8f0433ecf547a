/*
 * Reads viewer display settings from the app's private preferences file named after the package
 * and exposes them through EpubViewerSettingRepository; each value is read fresh on every access.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.android.publus.epub.EpubViewerSettingRepository
import kotlin.math.max
import kotlin.math.min

class EpubViewerPrefsSettings(context: EpubViewerActivity) : EpubViewerSettingRepository {
    val prefs: SharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    // Stored percentage, kept between 70 and 140 (default 120).
    override val fontSize: Float get() =
            max(min(prefs.getFloat("VIEWER_FONT_SIZE", 120f), 140f),
                    70f)

    /**
     * The stored raw value, or SYSTEM_DEFAULT's raw value when the key is absent, is turned back
     * into a FontFace by fromRawValue.
     */
    override val fontFace: EpubViewerSettingRepository.FontFace get() {
        val name = prefs.getString("VIEWER_FONT_FACE", EpubViewerSettingRepository.FontFace.SYSTEM_DEFAULT.rawValue)!!
        return EpubViewerSettingRepository.FontFace.fromRawValue(name)
    }

    /**
     * Unlike font size, the value under VIEWER_STYLE is returned unclamped, and is 0 when unset.
     */
    override val margin: Int get() =
            prefs.getInt("VIEWER_STYLE", 0)

}
