/*
 * Shows one series inside a slide editor. It inflates its layout, sets the series title from the
 * arguments and wires the three editor buttons to click handlers with fixed codes. With a valid
 * series id it hosts a SeriesBookshelfFragment for that id; with a missing or negative id it pops
 * itself off the back stack and resets the activity's action bar mode. Content callbacks are
 * passed on to every AllContentsFragment among its children.
 */
package com.talbeza.android.publus.bookshelf.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.bookshelf.series.AllContentsFragment
import app.bookshelf.series.SeriesBookshelfFragment
import app.bookshelf.series.SlideEditorFragment
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import ui.handlers.ActionClickListener
import ui.handlers.ModeClickListener
import jp.omni7.sevennet_br.R
import app.epub.toc.ActionClickListener as TocActionClickListener

class SeriesFragment : SlideEditorFragment() {
    /**
     * Entry names serve as the argument bundle keys.
     */
    enum class Args {
        NAME, ID
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val layout = inflater.inflate(R.layout.fragment_series, container, false)
        val fragmentArgs = arguments!!

        // The fallback title is used only when NAME is absent or null.
        fragmentArgs.getString(Args.NAME.name, getString(R.string.title_bookshelf_contents_in_series)).apply {
            layout.findViewById<TextView>(R.id.series_title)?.text = this
        }

        // editorView comes from SlideEditorFragment. The cast fails at runtime if the container is
        // not a ViewGroup.
        editorView = layout.findViewById<View>(R.id.bookshelves_editor_container) as ViewGroup

        editorView
            .findViewById<Button>(R.id.editor_select_all)
            ?.setOnClickListener(TocActionClickListener(this, 2))

        editorView
            .findViewById<Button>(R.id.editor_delete_selection)
            ?.setOnClickListener(ModeClickListener(this, 1))

        editorView
            .findViewById<Button>(R.id.editor_deselect_all)
            ?.setOnClickListener(ActionClickListener(this, 1))

        // A negative id, including the -1 default for a missing ID, pops the parent's child back
        // stack, or this fragment's own manager when there is no parent. If hosted in
        // BookshelvesActivity, the action bar mode is then updated as if the back button had been
        // pressed.
        val id = fragmentArgs.getLong(Args.ID.name, -1)
        if (id < 0) {
            // 戻る
            @Suppress("DEPRECATION")
            parentFragment?.childFragmentManager?.popBackStack() ?: fragmentManager!!.popBackStack()

            (activity as? BookshelvesActivity)?.let { bookshelvesActivity ->
                val mode = bookshelvesActivity.actionBarMode.backButtonClicked()
                bookshelvesActivity.changeEditorModeWithoutSwitchingShelf(mode)
                mode.applyToViews(bookshelvesActivity)
            }

        } else {
            // Passes the series id to the child under the "IS_SHOWING_SERIES" key.
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.content_frame,
                    SeriesBookshelfFragment()
                        .apply {
                            arguments = Bundle().apply {
                                putLong("IS_SHOWING_SERIES", id)
                            }
                        }
                )
                .commit()
        }

        return layout
    }

    /**
     * Each of these three callbacks calls a different AllContentsFragment method and skips
     * children of any other type.
     */
    override fun selectContent(id: Long, contentType: ContentType) {
        childFragmentManager.fragments.forEach {
            (it as? AllContentsFragment)?.resetContentDownload(id, contentType)
        }
    }

    override fun deselectContent(id: Long, contentType: ContentType) {
        childFragmentManager.fragments.forEach {
            (it as? AllContentsFragment)?.refreshContent(id, contentType)
        }
    }

    override fun toggleContent(id: Long, contentType: ContentType) {
        childFragmentManager.fragments.forEach {
            (it as? AllContentsFragment)?.onDownloadFinished(id, contentType)
        }
    }

    companion object {
        const val defaultValue = 0
    }
}
