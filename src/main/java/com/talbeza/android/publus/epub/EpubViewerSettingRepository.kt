/*
 * Exposes read-only viewer settings. FontFace maps raw strings to enum values, and fromRawValue
 * falls back to SYSTEM_DEFAULT for any unknown string such as "mono".
 */
package com.talbeza.android.publus.epub

interface EpubViewerSettingRepository {
    val fontFace: FontFace
    val margin: Int
    val fontSize: Float

    enum class FontFace(val rawValue: String) {
        SYSTEM_DEFAULT("default"),
        SERIF("serif"),
        SANS_SERIF("sans_serif");

        companion object {
            fun fromRawValue(rawValue: String) = values().firstOrNull { it.rawValue == rawValue }
                    ?: SYSTEM_DEFAULT
        }
    }
}
