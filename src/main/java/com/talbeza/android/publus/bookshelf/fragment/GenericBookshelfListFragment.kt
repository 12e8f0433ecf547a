/*
 * Base fragment for a bookshelf screen that shows items in a RecyclerView as either a grid or a
 * list, with a sort selector, a layout toggle and a multi-select editor. onCreate reads the
 * show-undownloaded preference and, when the orientation-unspecific flag is set, the column
 * counts. onCreateView builds both divider decorations and loads the saved sort key and layout for
 * getScreenName(), but returns null and leaves the view to the subclass, which must also assign
 * the lateinit recyclerView and recyclerViewAdapter before switchLayout or any selection method
 * runs. Selection lives in multiSelector: refresh asks for confirmation, and onPositiveClick hands
 * the selected ids to deleteSelectedItems. Every reload goes through the abstract
 * reloadWithSortKey.
 */
package com.talbeza.android.publus.bookshelf.fragment

import android.content.res.Configuration
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ToggleButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bookshelf.series.LayoutToggleListener
import app.bookshelf.series.SortRadioListener
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.publus.bookshelf.ViewModeRepository
import com.talbeza.android.publus.bookshelf.activity.FixedGridLayoutManager
import com.talbeza.android.publus.bookshelf.adapter.GenericBookshelfRecyclerAdapter
import app.rental.expiry.DialogFactory
import dialog.DialogFragmentBase
import app.divider.DividerItemDecoration2
import app.bookshelf.ui.ActionController
import app.bookshelf.ui.BookshelfActions
import app.bookshelf.ui.SelectableItem
import info.hoang8f.android.segmented.SegmentedGroup
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import jp.omni7.sevennet_br.R
import app.bookshelf.prefs.SharedPrefsViewModeRepository
import app.select.SelectionState
import util.ShowDialogRunnable
import rx.subscriptions.CompositeSubscription

abstract class GenericBookshelfListFragment : Fragment(), ActionController, BookshelfActions, DialogFragmentBase.DialogListener {
    lateinit var recyclerView: RecyclerView
    lateinit var viewModeRepository: ViewModeRepository
    var listItemDecoration: DividerItemDecoration2? = null
    var gridItemDecoration: DividerItemDecoration2? = null

    lateinit var preferencesKeyForShowingUndownloadedItems: String
    var showUndownloadedItems = false
    lateinit var sortSegmentedGroup: SegmentedGroup
    lateinit var viewTypeToggleButton: ToggleButton
    var sortKey: ContentSortKey = ContentSortKey.BY_LAST_READ_AT
    var layout: GenericBookshelfRecyclerAdapter.Layout = GenericBookshelfRecyclerAdapter.Layout.GRID
    val sortCheckedChangeListener = SortRadioListener(this)
    val viewTypeCheckedChangeListener = LayoutToggleListener(this)
    lateinit var recyclerViewAdapter: GenericBookshelfRecyclerAdapter<*>
    private val isReloadLocked = AtomicBoolean(false)
    /**
     * Emptied in onPause, which keeps it usable for later additions, and unsubscribed in onDetach,
     * after which the same instance no longer holds new subscriptions unless the var is replaced.
     */
    var lifecycleCallbacks = CompositeSubscription()

    /**
     * Both stay at 3 unless updateColumnCounts runs, and that only happens when the
     * orientation-unspecific flag is set.
     */
    var columnCount = 3
    var rowCount = 3
    val multiSelector = SelectionState()

    enum class BookshelfDialogFragmentTag {
        DELETION
    }
    /**
     * Turns selection mode on, then rebinds every row so each holder can show its selection state.
     */
    final override fun enterSelectMode() {
        multiSelector.selectionMode = true
        multiSelector.refreshAll()
        recyclerViewAdapter.notifyDataSetChanged()
    }

    /**
     * Clears the selected positions and rebinds every row; selectionMode itself is not changed
     * here.
     */
    final override fun exitSelectMode() {
        multiSelector.selectedPositions.clear()
        multiSelector.refreshAll()
        recyclerViewAdapter.notifyDataSetChanged()
    }

    /**
     * Sets the same bottom margin after the last item on both decorations, so the margin is still
     * there after switching between grid and list.
     */
    final override fun onEditorShown() {
        listItemDecoration?.lastItemBottomMargin = resources.getDimensionPixelSize(R.dimen.bookshelf_editor_height)
        gridItemDecoration?.lastItemBottomMargin = resources.getDimensionPixelSize(R.dimen.bookshelf_editor_height)
    }

    final override fun onEditorHidden() {
        listItemDecoration?.lastItemBottomMargin = 0
        gridItemDecoration?.lastItemBottomMargin = 0
    }

    /**
     * Clears the selection and then leaves selection mode, refreshing the holders after each step
     * before the adapter rebinds all rows.
     */
    final override fun delete() {
        multiSelector.selectedPositions.clear()
        multiSelector.refreshAll()
        multiSelector.selectionMode = false
        multiSelector.refreshAll()
        recyclerViewAdapter.notifyDataSetChanged()
    }

    /**
     * Recomputes the columns for the new window size, updates skipLastCount to match, and rebuilds
     * the layout manager through switchLayout so the grid uses the new span count.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (resources.getBoolean(R.bool.bookshelf_orientation_unspecific)) {
            updateColumnCounts()
            gridItemDecoration?.skipLastCount = columnCount
            switchLayout(layout)
        }
    }

    /**
     * The preference defaults to true when it has never been set. onResume compares against the
     * value cached here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferencesKeyForShowingUndownloadedItems = getString(R.string.key_pref_show_undownloaded)
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        showUndownloadedItems = settings.getBoolean(preferencesKeyForShowingUndownloadedItems, true)
        if (resources.getBoolean(R.bool.bookshelf_orientation_unspecific)) {
            updateColumnCounts()
        }
    }

    /**
     * Both decorations are recreated on each view creation and start with the editor-height
     * margin. The grid decoration draws white dividers of the vertical cover margin and skips the
     * last columnCount items.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        listItemDecoration = DividerItemDecoration2(activity!!).apply {
            lastItemBottomMargin = resources.getDimensionPixelSize(R.dimen.bookshelf_editor_height)
        }
        gridItemDecoration = DividerItemDecoration2(activity!!).apply {
            dividerHeight = activity!!.resources.getDimensionPixelSize(R.dimen.bookshelf_grid_bookcover_margin_vertical)
            divider = ColorDrawable(ContextCompat.getColor(context!!, R.color.white))
            skipLastCount = columnCount
            lastItemBottomMargin = resources.getDimensionPixelSize(R.dimen.bookshelf_editor_height)
        }

        viewModeRepository = SharedPrefsViewModeRepository(activity!!)
        sortKey = viewModeRepository.getSortKey(getScreenName())
        layout = viewModeRepository.getLayout(getScreenName())

        return null
    }

    /**
     * Sets the controls from sortKey and layout before attaching the listeners, so on a freshly
     * inflated view restoring the state does not fire them. BY_ORDER_IN_SERIES shares the title
     * radio button, and a checked toggle means any layout other than GRID.
     */
    fun bindSortAndViewTypeControls(view: View) {
        sortSegmentedGroup = view.findViewById<View>(R.id.sort_segmented_group) as SegmentedGroup
        sortSegmentedGroup.check(when (sortKey) {
            ContentSortKey.BY_TITLE -> R.id.sort_radio_by_title
            ContentSortKey.BY_ORDER_IN_SERIES -> R.id.sort_radio_by_title
            ContentSortKey.BY_CREATOR -> R.id.sort_radio_by_author
            ContentSortKey.BY_BOUGHT_AT -> R.id.sort_radio_by_bought_at
            ContentSortKey.BY_LAST_READ_AT -> R.id.sort_radio_by_last_read_at
        })
        sortSegmentedGroup.setOnCheckedChangeListener(sortCheckedChangeListener)

        viewTypeToggleButton = view.findViewById<View>(R.id.view_type_toggle_button) as ToggleButton
        viewTypeToggleButton.isChecked = layout != GenericBookshelfRecyclerAdapter.Layout.GRID
        viewTypeToggleButton.setOnCheckedChangeListener(viewTypeCheckedChangeListener)
    }


    /**
     * Key under which viewModeRepository stores and reads this screen's sort key and layout.
     */
    abstract fun getScreenName(): ViewModeRepository.ScreenName

    /** Marks each of positions as selected and updates the holders on screen. */
    fun selectPositions(selector: SelectionState, positions: List<Int>) {
        for (position in positions) {
            selector.selectedPositions.put(position, true)
        }
        // Refreshes once after all positions are marked rather than once per position.
        selector.refreshAll()
    }

    /**
     * Does nothing when nothing is selected. Otherwise it builds a cancelable confirmation dialog
     * tagged DELETION, the value onPositiveClick compares requestId against. The dialog is posted
     * to the main looper, so it is shown on a later message rather than inside this call, and
     * childFragmentManager is used when fragmentManager is null.
     */
    final override fun refresh() {
        if (multiSelector.selectedPositions.size() > 0) {
            val dialogContext = context!!
            val dialogArgs = Bundle().apply { putBoolean("IS_CANCELABLE", true) }
            val dialog = DialogFactory.DialogBuilder.newInstance(
                dialogContext,
                dialogArgs,
                getString(R.string.bookshelf_editor_alert_title),
                getString(R.string.bookshelf_editor_alert_message),
                getString(R.string.bookshelf_editor_alert_positive)
            )
            val tag = BookshelfDialogFragmentTag.DELETION.name
            val listener = this
            @Suppress("DEPRECATION")
            val fm = fragmentManager ?: childFragmentManager
            Handler(Looper.getMainLooper()).post(ShowDialogRunnable(dialog, listener, fm, tag))
        }
    }

    /**
     * Receives the ids from multiSelector.getSelectedIds() once the deletion dialog is confirmed.
     */
    abstract fun deleteSelectedItems(positions: ArrayList<Int>)

    final override fun onDetach() {
        super.onDetach()
        lifecycleCallbacks.unsubscribe()
    }

    override fun onPause() {
        super.onPause()
        lifecycleCallbacks.clear()
    }

    /**
     * Triggers a reload only when the preference differs from the cached value, for example after
     * it was toggled on a settings screen. The cache is updated first, so the next resume does not
     * reload again.
     */
    override fun onResume() {
        super.onResume()
        // 設定の変更を取得
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val showUndownloadedItems = settings.getBoolean(preferencesKeyForShowingUndownloadedItems, true)
        if (this.showUndownloadedItems != showUndownloadedItems) {
            this.showUndownloadedItems = showUndownloadedItems
            reloadWithSortKey(sortKey)
        }
    }

    /**
     * Responses from dialogs with any other request id are ignored.
     */
    final override fun onPositiveClick(reason: Int, requestId: String, extras: Bundle) {
        if (requestId == BookshelfDialogFragmentTag.DELETION.name) {
            val positionsToDelete = multiSelector.getSelectedIds()
            deleteSelectedItems(positionsToDelete)
        }
    }

    final override fun onNegativeClick(extras: Bundle, requestId: String) {
        // やることなし
    }

    /**
     * Reloads with the current sortKey, leaving it unchanged.
     */
    final override fun reset() {
        reloadWithSortKey(sortKey)
    }

    abstract fun reloadWithSortKey(sortKey: ContentSortKey)

    /**
     * Returns null unless the parent fragment is a checked SelectableItem. A null or blank parent
     * title falls back to fallbackTitle, which may itself be null.
     */
    fun getTitleFromParent(fallbackTitle: String?): String? {
        val parentFragment = parentFragment
        if (parentFragment !is SelectableItem || !parentFragment.isChecked) {
            return null
        }
        val title = parentFragment.title
        return if (title.isNullOrBlank()) fallbackTitle else title
    }

    /**
     * listItemDecoration is assigned in onCreateView, so a null here means the view does not exist
     * yet. A null key reloads with BY_LAST_READ_AT. The sortKey field is not updated here.
     */
    fun onSortKeyChanged(sortKey: ContentSortKey?) {
        if (listItemDecoration == null) {
            // RecyclerView や ItemDecorationが未作成＝画面が未作成のタイミングとする
            return
        }

        reloadWithSortKey(sortKey ?: ContentSortKey.BY_LAST_READ_AT)
    }

    /**
     * On API 30 and later, the usable size is the window bounds minus the navigation bar and
     * display cutout insets; earlier versions use the default display size. Integer division drops
     * the remainder: 1000 px across with a 300 px cell gives 3 columns, and a width below one cell
     * gives 0.
     */
    fun updateColumnCounts() {
        val cellWidth = resources.getDimension(R.dimen.design_180px).toInt()
        val cellHeight = resources.getDimension(R.dimen.design_220px).toInt()

        val supportedSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity!!.windowManager.currentWindowMetrics
            val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars().or(WindowInsets.Type.displayCutout())
            )
            val insetsWidth = insets.right + insets.left
            val insetsHeight = insets.top + insets.bottom
            Point().apply {
                x = windowMetrics.bounds.width() - insetsWidth
                y = windowMetrics.bounds.height() - insetsHeight
            }
        } else {
            Point().apply {
                activity!!.windowManager.defaultDisplay.getSize(this)
            }
        }

        columnCount = supportedSize.x / cellWidth
        rowCount = supportedSize.y / cellHeight
    }

    /**
     * Keeps the first fully visible position, or 0 when the current manager is not a
     * LinearLayoutManager. The decoration for the new layout is removed before it is added, so
     * repeated calls never attach it twice. A new layout manager is built on every call, and the
     * layout field is not updated here.
     */
    fun switchLayout(layout: GenericBookshelfRecyclerAdapter.Layout) {
        val firstVisibleItemPosition = (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition() ?: 0
        recyclerView.layoutManager = when (layout) {
            GenericBookshelfRecyclerAdapter.Layout.GRID -> {
                listItemDecoration?.let { recyclerView.removeItemDecoration(it)  }
                gridItemDecoration?.let { recyclerView.removeItemDecoration(it) ; recyclerView.addItemDecoration(it) }

                FixedGridLayoutManager(activity!!, columnCount)
            }

            GenericBookshelfRecyclerAdapter.Layout.LIST -> {
                gridItemDecoration?.let { recyclerView.removeItemDecoration(it) }
                listItemDecoration?.let { recyclerView.removeItemDecoration(it) ; recyclerView.addItemDecoration(it) }

                LinearLayoutManager(activity)
            }
        }
        recyclerView.scrollToPosition(firstVisibleItemPosition)
    }
}
