/*
 * Preference that builds a link URL from the scheme, host and path attributes of its XML
 * declaration and keeps a title resource ID.
 */
package com.talbeza.android.publus.setting

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import res.Styleables

class LinkPreference(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {

    val url: String
    val titleId: Int

    // scheme・host・pathの属性からリンク先のURLを組み立てる
    init {
        val attributeArray = context.obtainStyledAttributes(attrs, Styleables.LINK_PREFERENCE, 0, 0)
        try {
            val scheme = attributeArray.getString(2)
            val host = attributeArray.getString(0)
            val path = attributeArray.getString(1)
            url = "$scheme://$host$path"
            // Left as 0 when the attribute is absent.
            titleId = attributeArray.getResourceId(4, 0)
        } finally {
            // The styled attribute array must be recycled even if reading fails.
            attributeArray.recycle()
        }
    }
}
