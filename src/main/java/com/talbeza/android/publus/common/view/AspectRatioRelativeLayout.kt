/*
 * Sizes a RelativeLayout from one known dimension and an aspect ratio read from XML. Exactly one
 * of width or height must arrive as zero, and the other is derived by multiplying the known side
 * by aspectRatio. The ratio is read once at construction and is never negative afterwards.
 */
package com.talbeza.android.publus.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import res.Styleables

class AspectRatioRelativeLayout(context: Context, attributeSet: AttributeSet) : RelativeLayout(context, attributeSet) {

    var aspectRatio: Float = 0.0f

    init {

        val typedArray = context.theme.obtainStyledAttributes(attributeSet, Styleables.ASPECT_RATIO_ATTRS, 0, 0)
        try {
            aspectRatio = typedArray.getFloat(0, 0.0f)
        } finally {
            typedArray.recycle()
        }

        // A negative ratio clamps to 0, which makes the derived side 0.
        if (aspectRatio < 0.0f) {
            aspectRatio = 0.0f
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        var heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        // With a ratio of 1.5: width 200 and height 0 gives height 300, and width 0 and height 200
        // gives width 300. Both sides zero or both positive fall through to the exception.
        if (widthSize <= 0 && heightSize > 0) {
            widthSize = (heightSize * aspectRatio).toInt()
        } else if (widthSize > 0 && heightSize <= 0) {
            heightSize = (widthSize * aspectRatio).toInt()
        } else {
            throw IllegalArgumentException("Set zero only one orientation. width: " + widthSize + ", height: " + heightSize)
        }

        setMeasuredDimension(widthSize, heightSize)
        val widthSpec = View.MeasureSpec.getMode(widthMeasureSpec)
        val heightSpec = View.MeasureSpec.getMode(heightMeasureSpec)
        // Children are measured with the computed sizes, and the incoming measure modes are kept.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(widthSize, widthSpec), View.MeasureSpec.makeMeasureSpec(heightSize, heightSpec))
    }

}
