/*
 * Stores and reads per-screen bookshelf view settings (sort order and layout) as integers in the
 * app's private SharedPreferences. Each setting's key is the screen name plus a suffix, so every
 * screen keeps its own values, and the getters map stored integers back to enum values.
 */
package app.bookshelf.prefs

import android.content.Context
import android.content.SharedPreferences

import androidx.fragment.app.FragmentActivity

import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.publus.bookshelf.ViewModeRepository
import com.talbeza.android.publus.bookshelf.ViewModeRepository.ScreenName
import com.talbeza.android.publus.bookshelf.adapter.GenericBookshelfRecyclerAdapter

class SharedPrefsViewModeRepository(context: FragmentActivity): ViewModeRepository {
    /**
     * The preferences file is named after the package name, so every instance reads and writes the
     * same store.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    override fun getSortKey(screenName: ScreenName): ContentSortKey {
        val key = "${screenName.name}_SORT_KEY"
        val value = prefs.getInt(key, 0)
        // Sort keys are stored by ordinal, so reordering ContentSortKey changes what saved values
        // mean; an unmatched ordinal falls back to BY_LAST_READ_AT.
        return ContentSortKey.values().find { it.ordinal == value }
            ?: ContentSortKey.BY_LAST_READ_AT
    }

    override fun getLayout(screenName: ViewModeRepository.ScreenName): GenericBookshelfRecyclerAdapter.Layout {
        val key = "${screenName.name}_LAYOUT"
        val value = prefs.getInt(key, 0)
        // Only a stored 1 reads back as LIST; a missing key (0) or any other number gives GRID.
        return when (value) {
            1 -> GenericBookshelfRecyclerAdapter.Layout.LIST
            else -> GenericBookshelfRecyclerAdapter.Layout.GRID
        }
    }

    override fun setSortKey(screenName: ScreenName, key: ContentSortKey?) {
        val name = "${screenName.name}_SORT_KEY"
        // apply() writes in the background, so a read right after still sees the new value in
        // memory.
        prefs.edit().also { editor ->
            // A missing key is stored as the default sort order
            editor.putInt(name, key?.ordinal ?: ContentSortKey.BY_LAST_READ_AT.ordinal).apply()
        }
    }

    override fun setLayout(screenName: ScreenName, layout: GenericBookshelfRecyclerAdapter.Layout) {
        val name = "${screenName.name}_LAYOUT"
        prefs.edit().also { editor ->
            editor.putInt(name, layout.ordinal).apply()
        }
    }


}
