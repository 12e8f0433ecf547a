/*
 * Runs the bookshelf screen. One container holds BookshelfFragment and, pushed on the back stack,
 * a SeriesFragment, while five toolbar buttons drive an ActionBarMode state machine. Mode changes
 * go through updateActionBarMode, which pops the series when the new mode leaves it and then lets
 * changeEditorModeWithoutSwitchingShelf switch the shelf's editor and the bookshelf's search.
 * Callers apply the mode to the buttons afterwards. Sync broadcasts, viewer results and setting
 * results end either in reloadShelves or in a per-book refresh on every SlideEditorFragment.
 * Network lookups and licence fetches are settled on the main thread before their callbacks run.
 */
package com.talbeza.android.publus.bookshelf.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.async.deferred.PromiseBase
import app.bookshelf.ResultCallback
import app.bookshelf.series.AllContentsFragment
import app.bookshelf.series.BookshelfFragment
import app.bookshelf.series.SeriesBookshelfFragment2
import app.bookshelf.series.SlideEditorFragment
import app.content.BookshelfItem
import app.content.Series
import app.content.model.ContentBody
import app.content.store.ContentStorage
import app.download.TaskResultDispatcher
import app.error.SessionInitializer
import app.rental.expiry.DialogFactory
import app.ui.util.ActivityUtils
import com.talbeza.android.ebook.bookshelf.api.BookshelfApiConfiguration
import com.talbeza.android.ebook.bookshelf.api.OriginalContentApiRepository
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.publus.bookshelf.fragment.GenericBookshelfListFragment
import com.talbeza.android.publus.bookshelf.fragment.SeriesFragment
import com.talbeza.android.publus.bookshelf.service.AllContentSyncBroadcastReceiver
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.android.publus.login.LoginWebViewActivity
import com.talbeza.android.publus.setting.SettingActivity
import h6.i_2
import jp.omni7.sevennet_br.R
import org.jdeferred.android.AndroidDeferredManager
import ui.handlers.ActivityResultCallback
import ui.handlers.BackClickListener
import ui.handlers.LoadCallback
import ui.handlers.ModeClickListener
import ui.handlers.ToolbarClickListener

/**
 * The bookshelf: BookshelfFragment (all contents and series list as tabs), and over it, on the
 * back stack, the SeriesFragment of a tapped series. The toolbar's buttons move through
 * [ActionBarMode]s. Started with ACTION_VIEW and a "KEY_CONTENT_ID" (Long), it opens that book.
 */
class BookshelvesActivity : GenericPublusApplicationActivity(),
    AllContentsFragment.ContentClickListener, SeriesBookshelfFragment2.SeriesItemListener {

    /**
     * What the screen is doing. Each button gives the next mode; callers then update the mode
     * (which switches search and editor on the shelves) and apply it to the toolbar.
     */
    enum class ActionBarMode(val searching: Boolean, val editing: Boolean, val inSeries: Boolean) {
        /**
         * The three flags drive the rest of the screen. searching hides the edit button, searching
         * or editing blocks sync reloads, and inSeries decides whether leaving a mode pops the
         * back stack.
         */
        VIEW(false, false, false),
        SEARCH(true, false, false),
        EDIT(false, true, false),
        SERIES(false, false, true),
        SERIES_EDIT(false, true, true);

        /**
         * Search is entered only from the plain bookshelf. Any other mode is kept, so SERIES stays
         * SERIES.
         */
        fun searchButtonClicked(): ActionBarMode = if (this == VIEW) SEARCH else this

        /** The edit button switches the editor on and off; there is none while searching. */
        fun editButtonClicked(): ActionBarMode = when (this) {
            VIEW -> EDIT
            EDIT -> VIEW
            SERIES -> SERIES_EDIT
            SERIES_EDIT -> SERIES
            // The when lists every constant, so adding a mode fails to compile until it gets a
            // case here.
            SEARCH -> SEARCH
        }

        /** Back leaves the editor of a series for the series, anything else for the bookshelf. */
        fun backButtonClicked(): ActionBarMode = if (this == SERIES_EDIT) SERIES else VIEW

        /**
         * Only VIEW shows search, sync and setting, and back shows in every other mode. For
         * example, SERIES_EDIT shows back and edit and hides the other three.
         */
        fun applyToViews(activity: BookshelvesActivity) {
            activity.backButton.visibility = visibleIf(this != VIEW)
            activity.searchButton.visibility = visibleIf(this == VIEW)
            activity.editButton.visibility = visibleIf(!searching)
            activity.syncButton.visibility = visibleIf(this == VIEW)
            activity.settingButton.visibility = visibleIf(this == VIEW)
        }

        /**
         * GONE rather than INVISIBLE, so hidden buttons give up their room in the toolbar.
         */
        private fun visibleIf(visible: Boolean) = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Used as fragment tags and as the back-stack entry name. OPEN_BOOK_FAILED tags the dialog of
     * showError.
     */
    enum class FragmentTag {
        OPEN_BOOK_FAILED,
        BOOKSHELF,
        SERIES
    }

    /**
     * Passed to startActivityForResult and matched again in onActivityResult.
     */
    enum class RequestCode(val rawValue: Int) {
        EPUB_VIEWER(1),
        SETTING(2)
    }

    /**
     * Starts in VIEW. onCreate switches it to SERIES when the activity is recreated with a series
     * on the back stack.
     */
    var actionBarMode = ActionBarMode.VIEW

    /** Set by the sync button; the sync that follows shows its errors in dialogs. */
    @Volatile
    var syncStartedByUser = false

    /**
     * Bound in onCreate before applyToViews reads them. Touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var backButton: ImageButton
    lateinit var searchButton: ImageButton
    lateinit var editButton: ImageButton
    lateinit var syncButton: ImageButton
    lateinit var settingButton: ImageButton

    /**
     * Set only between onResume and onPause.
     */
    private var syncResultReceiver: AllContentSyncBroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookshelves)

        // Each cast throws at startup if the layout lacks the id or the view is not an
        // ImageButton.
        backButton = findViewById<View>(R.id.bookshelves_back_button) as ImageButton
        searchButton = findViewById<View>(R.id.bookshelves_search_button) as ImageButton
        editButton = findViewById<View>(R.id.bookshelves_edit_button) as ImageButton
        syncButton = findViewById<View>(R.id.bookshelves_sync_button) as ImageButton
        settingButton = findViewById<View>(R.id.bookshelves_setting_button) as ImageButton
        backButton.setOnClickListener(BackClickListener(this, 0))
        searchButton.setOnClickListener(ui.handlers.ActionClickListener(this, 0))
        editButton.setOnClickListener(ToolbarClickListener(this, 0))
        syncButton.setOnClickListener(ModeClickListener(this, 0))
        settingButton.setOnClickListener(app.epub.toc.ActionClickListener(this, 1))

        // This runs only on a fresh start. After recreation the fragment manager restores the
        // fragments itself, and adding here again would stack a second BookshelfFragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.bookshelves_container, BookshelfFragment(), FragmentTag.BOOKSHELF.name)
                .commit()
            // A deep link opens the book on top of the freshly added bookshelf. The -1 default is
            // used only if the extra is present but not a Long.
            if (intent.action == Intent.ACTION_VIEW && intent.hasExtra(KEY_CONTENT_ID)) {
                openContentDirectly(intent.getLongExtra(KEY_CONTENT_ID, -1L))
            }
        } else if (supportFragmentManager.backStackEntryCount > 0) {
            // Recreated with a series on screen; search and editor are not kept by the shelves.
            actionBarMode = ActionBarMode.SERIES
        }
        // Runs on both paths, so the buttons match the mode whether it is new or restored.
        actionBarMode.applyToViews(this)
    }

    override fun onResume() {
        super.onResume()
        // A successful sync (periodic or from the sync button) reloads the shelves.
        syncResultReceiver = AllContentSyncBroadcastReceiver(this, object : AllContentSyncBroadcastReceiver.Callback {
            override fun onResult(success: Boolean, cause: Throwable?) {
                if (success) {
                    onDataSynced()
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Removes the receiver from the app-wide LocalBroadcastManager. Clearing the field
        // afterwards means a second onPause does nothing.
        syncResultReceiver?.let { LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(it) }
        syncResultReceiver = null
    }

    /**
     * Reloads every list on the shelves, except while searching or editing: leaving those modes
     * reloads them anyway, and a reload now would drop the search result or the selection.
     */
    override fun onDataSynced() {
        if (actionBarMode.searching || actionBarMode.editing) {
            return
        }
        reloadShelves()
    }

    private fun reloadShelves() {
        // Only SlideEditorFragments (the bookshelf or a series) hold lists. Other fragments, such
        // as dialogs, are skipped.
        for (shelf in supportFragmentManager.fragments) {
            if (shelf !is SlideEditorFragment) {
                continue
            }
            // A list reloads when it gets its current sort key again.
            for (list in shelf.childFragmentManager.fragments) {
                // onSortKeyChanged does nothing for a list whose view is not made yet.
                (list as? GenericBookshelfListFragment)?.let { it.onSortKeyChanged(it.sortKey) }
            }
        }
    }

    /** Leaves the series for the bookshelf when the mode does, then sets the mode. */
    fun updateActionBarMode(mode: ActionBarMode) {
        // Pops only when leaving a series that has a back-stack entry: SERIES to VIEW pops, while
        // SERIES to SERIES_EDIT keeps the series. The pop is immediate so the bookshelf is back in
        // the container before findFragmentById runs in the next step.
        if (actionBarMode.inSeries && !mode.inSeries && supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStackImmediate()
        }
        changeEditorModeWithoutSwitchingShelf(mode)
    }

    /**
     * Sets the mode: the shelf on screen gets its editor switched to the mode's, and the bookshelf
     * its search (ending a search clears the query and reloads its lists).
     */
    fun changeEditorModeWithoutSwitchingShelf(mode: ActionBarMode) {
        // Set first, so anything that reads actionBarMode afterwards, such as onDataSynced, sees
        // the new mode.
        actionBarMode = mode
        (supportFragmentManager.findFragmentById(R.id.bookshelves_container) as? SlideEditorFragment)?.let { shelf ->
            if (shelf.isEnabled != mode.editing) {
                // Called only when the state differs, so repeating a mode leaves the editor alone.
                shelf.setEnabled(mode.editing)
            }
        }
        // The bookshelf's view is gone while a series is shown; its search is left as it is.
        if (!mode.inSeries) {
            (supportFragmentManager.findFragmentByTag(FragmentTag.BOOKSHELF.name) as? BookshelfFragment)?.let { bookshelf ->
                if (bookshelf.isChecked != mode.searching) {
                    // Only for ending a search. Entering one, as in VIEW to SEARCH, goes straight
                    // to setEditable(true).
                    if (!mode.searching) {
                        bookshelf.onCancel()
                    }
                    bookshelf.setEditable(mode.searching)
                }
            }
        }
    }

    /**
     * In any mode but VIEW, the system back key acts like the toolbar back button. It leaves
     * search, the editor or the series instead of the activity.
     */
    override fun onBackPressed() {
        if (actionBarMode == ActionBarMode.VIEW) {
            super.onBackPressed()
        } else {
            BackClickListener(this, 0).onClick(backButton)
        }
    }

    override fun onItemSelected(series: Series?) {
        // A placeholder has no series.
        if (series == null) {
            return
        }
        // The id and name go in as arguments, so a recreated SeriesFragment gets them back.
        val fragment = SeriesFragment().apply {
            arguments = Bundle().apply {
                putLong(SeriesFragment.Args.ID.name, series.id)
                putString(SeriesFragment.Args.NAME.name, series.name)
            }
        }
        // The fragment uses replace and goes on the back stack, so popping brings the bookshelf
        // back and onCreate can detect a shown series from backStackEntryCount.
        supportFragmentManager.beginTransaction()
            .replace(R.id.bookshelves_container, fragment, FragmentTag.SERIES.name)
            .addToBackStack(FragmentTag.SERIES.name)
            .commit()
        // applyToViews follows because updateActionBarMode does not touch the buttons.
        updateActionBarMode(ActionBarMode.SERIES)
        actionBarMode.applyToViews(this)
    }

    override fun onContentSelected(pair: Pair<BookshelfItem, ContentBody?>?, isLongClick: Boolean?) {
        // A placeholder has no item.
        val item = pair?.first ?: return
        // A tapped item always opens as the full content, with its own format and title.
        openContent(item.id, item.format, ContentType.FULL, item.title)
    }

    /**
     * The status badge of a book that is not downloading: its licence is fetched (or the stored
     * body taken), then the shelves refresh the book and download what is missing (LoadCallback).
     */
    override fun onContentRemoved(item: BookshelfItem) {
        // Asks for the FULL body and accepts any value of ContentFileFormat.
        val licence = ContentStorage.createLicenseRepository(this)
            .fetchContentBody(item.id, ContentType.FULL, ContentFileFormat.values().toList())
        onMainThread(licence)
            .done(LoadCallback(this, item.id, ContentType.FULL, 0))
            .fail(ResultCallback(this, 1))
    }

    /** Looks the book up on the server: found, it opens; else "not purchased" or "not found". */
    private fun openContentDirectly(contentId: Long) {
        val lookup = OriginalContentApiRepository(
            BookshelfApiConfiguration.getInstance(),
            SessionInitializer.createStore(this)
        ).requestByContentIds(listOf(contentId))
        onMainThread(lookup)
            .done(ActivityResultCallback(this, contentId, 0))
            .fail(TaskResultDispatcher(this, 1))
    }

    /** The same promise, settled on the main thread, where the shelves' views are. */
    @Suppress("UNCHECKED_CAST")
    private fun onMainThread(promise: i_2<*, *, *>): org.jdeferred.Promise<Any?, Any?, Any?> =
        AndroidDeferredManager().`when`(PromiseBase.jdeferred(promise as i_2<Any?, Any?, Any?>))

    /**
     * Started for a result, so onViewerResult learns of a logout, new books or the book just
     * closed.
     */
    fun openContent(contentId: Long, format: ContentFormat?, type: ContentType, title: String?) {
        val intent = EpubViewerActivity.newIntent(this, contentId, type, format, title, true)
        startActivityForResult(intent, RequestCode.EPUB_VIEWER.rawValue)
    }

    fun showErrorMessage(message: String) {
        showError(this, message)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no Intent or no extras is ignored, whatever the request code.
        val extras = data?.extras ?: return
        when (requestCode) {
            RequestCode.SETTING.rawValue -> {
                // The stored books moved or were dropped.
                if (extras.getBoolean(SettingActivity.ResultBundleKey.SAVE_LOCATION_FAILOVER.name)) {
                    reloadShelves()
                }
            }
            RequestCode.EPUB_VIEWER.rawValue -> onViewerResult(resultCode, extras)
        }
    }

    /**
     * A forced logout goes on to the login screen. New books or a failover reload the shelves.
     * Otherwise the closed book is refreshed: downloaded (RESULT_OK), or its unfinished download,
     * cancelled with the viewer, is reset.
     */
    private fun onViewerResult(resultCode: Int, extras: Bundle) {
        // Checked first because nothing else in the extras matters after a forced logout. finish
        // keeps back from returning to the shelves.
        if (extras.getBoolean(EpubViewerActivity.ResultBundleKey.IS_FORCED_LOGOUT.name)) {
            startActivity(Intent(this, LoginWebViewActivity::class.java))
            finish()
            return
        }
        // A full reload already covers the closed book, so the per-book step is skipped.
        if (extras.getBoolean(EpubViewerActivity.ResultBundleKey.IS_NEW_CONTENT_ADDED.name)
            || extras.getBoolean(EpubViewerActivity.ResultBundleKey.SAVE_LOCATION_FAILOVER.name)) {
            reloadShelves()
            return
        }
        // Without an id there is no book to refresh.
        if (!extras.containsKey(EpubViewerActivity.ResultBundleKey.CONTENT_ID.name)) {
            return
        }
        val contentId = extras.getLong(EpubViewerActivity.ResultBundleKey.CONTENT_ID.name)
        // A missing type means FULL. If the stored Int matches no ContentType, first throws
        // NoSuchElementException.
        val rawType = extras.getInt(EpubViewerActivity.ResultBundleKey.CONTENT_TYPE.name, ContentType.FULL.rawValue)
        val contentType = ContentType.values().first { it.rawValue == rawType }
        // Runs for every SlideEditorFragment currently in the activity.
        for (shelf in supportFragmentManager.fragments) {
            if (shelf !is SlideEditorFragment) {
                continue
            }
            // Any code but RESULT_OK, RESULT_CANCELED included, takes the reset path.
            if (resultCode == Activity.RESULT_OK) {
                shelf.toggleContent(contentId, contentType)
            } else {
                shelf.selectContent(contentId, contentType)
            }
        }
    }

    companion object {
        /**
         * Extra key of the deep-link intent. Its value is read as a Long.
         */
        const val KEY_CONTENT_ID = "KEY_CONTENT_ID"

        /** An error dialog, with OK only. */
        fun showError(activity: BookshelvesActivity, message: String) {
            val dialog = DialogFactory.newInstance(
                activity,
                Bundle().apply { putString("negative_text", null) },
                activity.getString(R.string.alert_title_error),
                message
            )
            // Shown through ActivityUtils.showDialogSafely under the OPEN_BOOK_FAILED tag.
            ActivityUtils.showDialogSafely(activity, dialog, FragmentTag.OPEN_BOOK_FAILED.name)
        }
    }
}
