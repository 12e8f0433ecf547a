/*
 * Draws the theme's list divider below every visible RecyclerView child and reserves matching
 * space under each item, giving the trailing items a separate bottom margin instead.
 */
package app.divider

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

class DividerItemDecoration2(context: FragmentActivity) : RecyclerView.ItemDecoration() {
    /**
     * Loaded from android.R.attr.listDivider in init; the !! throws if the theme defines no
     * divider.
     */
    var divider: Drawable

    /**
     * 最終行アイテムの下マージン。
     */
    var lastItemBottomMargin = 0

    /**
     * 区切り線表示間隔。指定しない場合は**区切り線のサイズで 1行ずつ調整されます**。
     */
    var dividerHeight: Int? = null
    /**
     * Number of trailing items that get lastItemBottomMargin instead of the divider gap; with 1
     * only the last item does.
     */
    var skipLastCount = 1 // Zero or plus Integer

    init {
        val a = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
        divider = a.getDrawable(0)!!
        a.recycle()
    }

    @Override
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val offset: Int = dividerHeight ?: divider.getIntrinsicHeight()
        outRect.set(0, 0, 0, offset)

        // 最終行は下マージン設定
        val isEndItem = state.getItemCount() - skipLastCount <= parent.getChildAdapterPosition(view)
        // Example: with 10 items and skipLastCount 2, positions 8 and 9 get lastItemBottomMargin.
        // A view being removed reports position -1, so it is never treated as an end item.
        outRect.bottom = if (isEndItem) lastItemBottomMargin else outRect.bottom
    }

    @Override
    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left: Int = parent.getPaddingLeft()
        val right: Int = parent.getWidth() - parent.getPaddingRight()
        val count: Int = parent.getChildCount()
        for (i in 0 until count) {
            val child: View = parent.getChildAt(i)
            val params = child.getLayoutParams() as RecyclerView.LayoutParams
            // A divider is drawn for every child, end items included, starting just below the
            // child's bottom margin and spanning the parent's width inside its padding.
            val top: Int = child.getBottom() + params.bottomMargin
            val bottom: Int = top + (dividerHeight ?: divider.getIntrinsicHeight())
            divider.setBounds(left, top, right, bottom)
            divider.draw(canvas)
        }
    }
}
