/*
 * A WebView that passes scroll-offset changes and touch events to one registered listener each,
 * before the standard WebView handling runs. Setting a listener replaces the previous one.
 */
package com.talbeza.android.ebook.common.webview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

class EbookWebView : WebView {
    private var scrollChangedListener: OnScrollChangedListener? = null
    private var touchEventListener: OnTouchEventListener? = null

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun setOnScrollChangedListener(listener: OnScrollChangedListener) {
        scrollChangedListener = listener
    }

    /**
     * Left and top are the new scroll offsets, and old_l and old_t are the previous ones. The
     * listener is told before WebView does its own scroll work.
     */
    override fun onScrollChanged(l: Int, t: Int, old_l: Int, old_t: Int) {
        scrollChangedListener?.onScrollChanged(l, t, old_l, old_t)

        super.onScrollChanged(l, t, old_l, old_t)
    }

    fun setOnTouchEventListener(listener: OnTouchEventListener) {
        touchEventListener = listener
    }

    /**
     * The listener only observes the event and cannot consume it. The returned value always comes
     * from WebView.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        touchEventListener?.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    fun interface OnScrollChangedListener {
        fun onScrollChanged(l: Int, t: Int, old_l: Int, old_t: Int)
    }

    fun interface OnTouchEventListener {
        fun onTouchEvent(event: MotionEvent?)
    }
}
