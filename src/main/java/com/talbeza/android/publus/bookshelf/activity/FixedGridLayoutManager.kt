package com.talbeza.android.publus.bookshelf.activity

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * Grid of the bookshelf lists with a fixed number of columns, given by the list fragment.
 */
class FixedGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount)
