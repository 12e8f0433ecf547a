/*
 * Draws an ImageView's bitmap with coverColor blended over it in SRC_OVER mode, switched on and
 * off by withCover. The color and the initial flag come from XML attributes. Setting withCover, a
 * size change and setImageDrawable each either apply the filter to the current drawable or clear
 * it. BlendModeColorFilter is used on API 29 and above, and the PorterDuff overload is used below
 * that. Only BitmapDrawable images are changed.
 */
package com.talbeza.android.publus.common.view

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.widget.ImageView
import res.Styleables

open class CoverableImageView(context: Context, attributeSet: AttributeSet) : ImageView(context, attributeSet) {

    var withCover: Boolean = true
        set(value) {
            field = value
            // With any other drawable type, or with none, the flag is still stored but nothing is
            // drawn differently.
            val b = getDrawable() as? BitmapDrawable ?: return
            if (value) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    b.colorFilter = BlendModeColorFilter(coverColor, BlendMode.SRC_OVER)
                } else {
                    b.setColorFilter(coverColor, PorterDuff.Mode.SRC_OVER)
                }
            } else {
                b.clearColorFilter()
            }
        }
    var coverColor: Int = 0

    init {
        val typedArray = context.theme.obtainStyledAttributes(attributeSet, Styleables.COVER_ATTRS, 0, 0)
        try {
            // coverColor is assigned before withCover because the withCover setter reads it. The
            // XML default for the flag is false, even though the field starts as true.
            coverColor = typedArray.getColor(0, 0)
            withCover = typedArray.getBoolean(1, false)
        } finally {
            typedArray.recycle()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The self-assignment runs the setter, so a drawable that was set while the view had zero
        // size gets its filter once the size is known.
        withCover = withCover
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // At zero size the filter is left as it is; the next size change or setting withCover later applies it.
        if (width == 0 || height == 0) {
            return
        }

        val b = drawable as? BitmapDrawable ?: return
        if (withCover) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                b.colorFilter = BlendModeColorFilter(coverColor, BlendMode.SRC_OVER)
            } else {
                b.setColorFilter(coverColor, PorterDuff.Mode.SRC_OVER)
            }
        } else {
            b.clearColorFilter()
        }
    }

}
