/*
 * A seek bar that mirrors itself horizontally while isReversed is true.
 */
package com.talbeza.android.publus.epub.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * The viewer's page seek bar. For right-to-left books it is drawn mirrored, so the first page
 * sits at the right end.
 */
class ReversibleSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatSeekBar(context, attrs) {

    var isReversed: Boolean = false
        set(value) {
            field = value
            // Mirroring through scaleX keeps the progress values unchanged and flips only their
            // direction on screen.
            scaleX = if (value) -1f else 1f
        }
}
