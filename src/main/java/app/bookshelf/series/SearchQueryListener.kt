/*
 * Pushes a submitted query, with null becoming empty, to each child fragment that is an
 * ActionController, then hides the keyboard of the search view.
 */
package app.bookshelf.series

import androidx.appcompat.widget.SearchView
import app.bookshelf.ui.ActionController
import app.core.FragmentUtils

/**
 * Search bar of the bookshelf: a submitted query goes to every shelf of the fragment, not only the
 * page on screen, and the keyboard is closed. Typing alone searches nothing.
 */
class SearchQueryListener(private val fragment: BookshelfFragment) : SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String?): Boolean {
        fragment.childFragmentManager.fragments.forEach {
            (it as? ActionController)?.setQuery(query ?: "")
        }
        FragmentUtils.hideSoftInput(fragment, fragment.getSearchView())
        // Returning true tells SearchView the submit is handled, so its default action doesn't
        // run.
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean = false
}
