/*
 * Maps the checked sort radio button to a ContentSortKey. When the key differs from the fragment's
 * current one, it is saved for the screen, set on the fragment and passed to onSortKeyChanged. An
 * unknown id yields null and re-selecting the current key changes nothing, so neither case
 * triggers a reload.
 */
package app.bookshelf.series

import android.widget.RadioGroup
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.publus.bookshelf.fragment.GenericBookshelfListFragment
import jp.omni7.sevennet_br.R

class SortRadioListener(private val fragment: GenericBookshelfListFragment) :
        RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        var selectedSort = when (checkedId) {
            R.id.sort_radio_by_last_read_at -> ContentSortKey.BY_LAST_READ_AT
            R.id.sort_radio_by_bought_at -> ContentSortKey.BY_BOUGHT_AT
            R.id.sort_radio_by_title -> ContentSortKey.BY_TITLE
            R.id.sort_radio_by_author -> ContentSortKey.BY_CREATOR
            else -> {
                null
            }
        }

        if (selectedSort != null && fragment.sortKey != selectedSort) {
            fragment.viewModeRepository.setSortKey(fragment.getScreenName(), selectedSort)
            fragment.sortKey = selectedSort!!
            fragment.onSortKeyChanged(fragment.sortKey)
        }
    }
}
