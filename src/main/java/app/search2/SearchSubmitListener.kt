/*
 * Turns the keyboard's search action into a query submit on PublusSearchView, passing the text
 * field's current text.
 */
package app.search2

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.talbeza.android.publus.bookshelf.widget.PublusSearchView

class SearchSubmitListener(
    val searchView: PublusSearchView
) : TextView.OnEditorActionListener {

    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return searchView.run {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The search action is consumed by returning true, even when no listener is set;
                // other actions return false, so default handling goes on.
                onQuerySubmitListener?.onQueryTextSubmit(view.text.toString())
                true
            } else {
                false
            }
        }
    }
}
