/*
 * Enables the button whenever the edited text differs from the original and disables it when they
 * match; only afterTextChanged does anything.
 */
package app.epub.viewer

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

class BookmarkTextWatcher(private val originalText: String, private val button: Button) :
        TextWatcher {

    override fun beforeTextChanged(
        charSequence: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        charSequence: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
    }

    override fun afterTextChanged(editable: Editable?) {
        // A null editable becomes the string "null" here, so it counts as changed unless the
        // original is exactly that text.
        if (editable.toString() == originalText) {
            button.setEnabled(false)
            button.setTextColor(-3355444)
            return
        }

        button.setEnabled(true)
        button.setTextColor(-16777216)
    }
}
