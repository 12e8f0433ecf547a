/*
 * Pairs full and sample licenses with an integer code and a string.
 */
package com.talbeza.android.ebook.common

enum class ContentType(val rawValue: Int, val licenseTypeString: String) {

    /// 製品版
    FULL(1,"full"),

    /// 試読版
    SAMPLE(2, "sample")
}
