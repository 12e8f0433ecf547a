/*
 * Switches a bookshelf list between layouts from a toggle, where checked gives LIST and unchecked
 * gives GRID. The choice is set on the fragment and saved under its screen name in the view-mode
 * repository. The adapter and views are switched right away only when listItemDecoration is
 * already non-null; otherwise only the stored layout changes.
 */
package app.bookshelf.series

import android.widget.CompoundButton
import com.talbeza.android.publus.bookshelf.adapter.GenericBookshelfRecyclerAdapter
import com.talbeza.android.publus.bookshelf.fragment.GenericBookshelfListFragment

class LayoutToggleListener(private val fragment: GenericBookshelfListFragment) :
        CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val layout = if (!isChecked) {
            GenericBookshelfRecyclerAdapter.Layout.GRID
        } else {
            GenericBookshelfRecyclerAdapter.Layout.LIST
        }
        fragment.layout = layout
        fragment.viewModeRepository.setLayout(fragment.getScreenName(), layout)

        if (fragment.listItemDecoration != null) {
            fragment.recyclerViewAdapter.layout = layout
            fragment.switchLayout(layout)
        }
    }
}
