/*
 * Numbers the three layout kinds with raw integer codes 0 to 2, with REFLOWABLE as the default.
 */
package com.talbeza.android.ebook.common

enum class ContentFormat(val rawValue: Int) {
    /// Reflowable形式
    REFLOWABLE(0),
    /// Fixed Layout形式
    FIXED_LAYOUT(1),
    /// OMF形式
    OMF(2);

    companion object {
        @JvmStatic
        val defaultFormat: ContentFormat = REFLOWABLE
    }
}
