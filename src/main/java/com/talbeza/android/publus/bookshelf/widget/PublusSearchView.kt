/*
 * A search bar built from an inflated layout holding an EditText and an ImageView button, with its
 * hint and starting text read from XML attributes. Pressing the button, or an editor action on the
 * field, sends the current text to whichever OnQueryTextListener was set. Only that listener's
 * onQueryTextSubmit is ever called.
 */
package com.talbeza.android.publus.bookshelf.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView

import jp.omni7.sevennet_br.R

/**
 * 検索バー。
 *
 * EditText のヒント文言や初期テキストはここで制御する。
 *
 */
class PublusSearchView(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) :
        LinearLayout(context, attributeSet, defStyleAttr) {
    companion object {
        /**
         * Default style attribute that the two-argument constructor passes on.
         */
        private const val DEFAULT_VALUE = R.attr.PublusSearchViewStyle
    }
    var onQuerySubmitListener: SearchView.OnQueryTextListener? = null

    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, DEFAULT_VALUE)

    val editText: EditText
    val button: ImageView

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.search_view, this)
        editText = view.findViewById<View>(R.id.edit_query) as EditText
        button = view.findViewById<View>(R.id.search_button) as ImageView

        // Attributes are read by position in the PublusSearchView styleable, 0 for the hint and 1
        // for the text; blank or missing values keep what the layout already set.
        context.theme.obtainStyledAttributes(attributeSet, R.styleable.PublusSearchView, 0, 0).apply {
            try {
                val hint = getText(0)?.toString()
                val text = getText(1)?.toString()
                if (!hint.isNullOrBlank()) editText.hint = hint
                if (!text.isNullOrBlank()) editText.setText(text, TextView.BufferType.EDITABLE)
            } finally {
                // Recycling in finally returns the TypedArray even if a read throws.
                recycle()
            }
        }

        button.setOnClickListener {
            onQuerySubmitListener?.onQueryTextSubmit(query)
        }

        // Returning false when no listener is set lets the field's default editor action go ahead.
        editText.setOnEditorActionListener { _, _, _ ->
            onQuerySubmitListener?.onQueryTextSubmit(query) ?: false
        }
    }

    /**
     * The getter never yields null, and setting null clears the field.
     */
    var query: String?
        get() = editText.text.toString()
        set(value) {
            editText.setText(value ?: "", TextView.BufferType.EDITABLE)
        }

    fun setOnQueryTextListener(onQueryTextListener: SearchView.OnQueryTextListener) {
        onQuerySubmitListener = onQueryTextListener
    }
}
