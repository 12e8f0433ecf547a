/*
 * Runs one of five actions on a tap, chosen by the integer actionType given at construction. Each
 * action casts target to the type it needs, so the two must match or the first tap throws
 * ClassCastException. Type 0 hides a TOC panel, 1 opens settings from the bookshelves, 2 selects
 * all items in child fragments and 3 closes the EPUB viewer. Any other value steps a settings web
 * view back.
 */
package app.epub.toc

import android.content.Intent
import android.view.View
import app.bookshelf.ui.BookshelfActions
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.bookshelf.fragment.SeriesFragment
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.android.publus.setting.SettingActivity
import com.talbeza.android.publus.setting.SettingWebViewActivity

/**
 * その他系のアクション用
 * actionType によって target の型と処理が切り替わる
 */
internal class ActionClickListener(private val target: Any, private val actionType: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (actionType) {
            0 -> {
                val panel = target as TocPanel
                // The container is hidden before the panel's close listener runs, and with no
                // listener set, hiding is all that happens.
                panel.tocContainer.value.visibility = View.GONE
                panel.closeClickListener?.onClick(v)
            }
            1 -> {
                val activity = target as BookshelvesActivity
                if (activity.actionBarMode == BookshelvesActivity.ActionBarMode.VIEW) {
                    val intent = Intent(activity, SettingActivity::class.java)
                    activity.startActivityForResult(intent, BookshelvesActivity.RequestCode.SETTING.rawValue)
                }
            }
            2 -> {
                val fragment = target as SeriesFragment
                for (childFragment in fragment.childFragmentManager.fragments) {
                    if (childFragment is BookshelfActions) {
                        (childFragment as BookshelfActions).selectAll()
                    }
                }
            }
            3 -> {
                val viewer = target as EpubViewerActivity
                viewer.finish()
            }
            else -> {
                val viewer = target as SettingWebViewActivity
                if (viewer.webView.canGoBack()) {
                    viewer.webView.stopLoading()
                    viewer.webView.goBack()
                }
            }
        }
    }
}
