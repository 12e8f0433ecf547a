/*
 * A list row showing a title and a caption beside a radio button, whose checked state the row
 * reports as its own through Checkable.
 */
package app.setting.storage

import android.content.Context
import android.view.View
import android.widget.Checkable
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import jp.omni7.sevennet_br.R

class StorageItemView(context: Context) : FrameLayout(context), Checkable {

    /**
     * Inflated without a parent and attached in init, which is also what forces this lazy
     * inflation.
     */
    private val view by lazy { View.inflate(context, R.layout.layout_setting_storage_item, null) }
    private val radioButton by lazy { view.findViewById<View>(R.id.radio_button) as RadioButton }
    private val _title by lazy { view.findViewById<View>(androidx.media.R.id.title) as TextView }
    private val _caption by lazy { view.findViewById<View>(R.id.caption) as TextView }

    val title: TextView
        get() = this._title
    val caption: TextView
        get() = this._caption

    override fun isChecked() = radioButton.isChecked

    override fun setChecked(checked: Boolean) {
        radioButton.isChecked = checked
    }

    /**
     * Flips through isChecked, so it reads and writes the same radio button.
     */
    override fun toggle() {
        radioButton.isChecked = !isChecked
    }

    init {
        addView(view)
    }
}
