/*
 * Maps each EPUB variant to its string code and sorts the variants into fixed layout, reflowable
 * and OMF lists, which the is-checks test with contains. Those three lists don't overlap, and each
 * value falls in exactly one of them. Pre-rendering cuts across the groups, covering only the JPEG
 * fixed layout and JPEG OMF values.
 */
package com.talbeza.android.ebook.common

enum class ContentFileFormat (val contentFileFormatString: String) {
    /// JPEG Fixed Layout
    EPUB_JPEG_FIXED_LAYOUT("epub_jpeg_fixedlayout"),

    /// JPEG以外からなるFixed Layout
    EPUB_FIXED_LAYOUT("epub_fixedlayout"),

    /// JPEG OMF
    EPUB_JPEG_OMF("epub_jpeg_omf"),

    /// JPEG以外からなるOMF
    EPUB_OMF("epub_omf"),

    /// Reflowable形式
    EPUB("epub");

    companion object {
        @JvmStatic
        val fixedLayoutFormats: List<ContentFileFormat> = listOf(EPUB_JPEG_FIXED_LAYOUT, EPUB_FIXED_LAYOUT)
        @JvmStatic
        val reflowableLayoutFormats: List<ContentFileFormat> = listOf(EPUB)
        @JvmStatic
        val omfFileFormats: List<ContentFileFormat> = listOf(EPUB_JPEG_OMF, EPUB_OMF)
        /**
         * Private, unlike the other lists, so callers reach it only through isPreRendered.
         */
        private val preRenderedFormats: List<ContentFileFormat> = listOf(EPUB_JPEG_FIXED_LAYOUT, EPUB_JPEG_OMF)
    }

    /** Fixed Layout形式かどうか  */
    fun isFixed(): Boolean {
        return fixedLayoutFormats.contains(this)
    }

    /** reflowable形式かどうか  */
    fun isReflowable(): Boolean {
        return reflowableLayoutFormats.contains(this)
    }

    /** OMFかどうか  */
    fun isOMF(): Boolean {
        return omfFileFormats.contains(this)
    }

    /** JPEGからなるプリレンダリング形式かどうか  */
    fun isPreRendered(): Boolean {
        return preRenderedFormats.contains(this)
    }
}
