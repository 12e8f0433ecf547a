/*
 * A ViewPager whose touch-driven paging can be switched off through swipeLocked.
 */
package com.talbeza.android.publus.bookshelf.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class LockableViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    /**
     * When true, all three overrides return false before reaching ViewPager, so touches are
     * neither intercepted nor handled and horizontal scrolling is reported as impossible;
     * setCurrentItem is not overridden here.
     */
    var swipeLocked: Boolean = false

    override fun canScrollHorizontally(direction: Int): Boolean {
        return !swipeLocked && super.canScrollHorizontally(direction)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return !swipeLocked && super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return !swipeLocked && super.onTouchEvent(event)
    }
}
