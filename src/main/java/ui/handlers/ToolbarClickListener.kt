/*
 * Toolbar click listener for five screens, with kind choosing the branch and the cast of target.
 * Kind 0 moves the bookshelves action bar into its edit-button mode. Kind 1 selects all on the
 * visible bookshelf page, and kinds 2 and 3 close settings or reload the settings page. Every
 * other kind opens the bookshelves for a result.
 */
package ui.handlers

import android.content.Intent
import android.view.View
import app.bookshelf.series.BookshelfFragment
import app.bookshelf.series.ViewerUtils
import app.bookshelf.ui.BookshelfActions
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.setting.SettingActivity
import com.talbeza.android.publus.setting.SettingWebViewActivity
import com.talbeza.android.publus.store.activity.StoreWebViewActivity

class ToolbarClickListener(
    val target: Any,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val self = target as BookshelvesActivity
                self.updateActionBarMode(self.actionBarMode.editButtonClicked())
                // The mode is read again after the update, so the stored mode is the one applied
                // to the views.
                self.actionBarMode.applyToViews(self)
            }
            1 -> {
                val self = target as BookshelfFragment
                // If the visible page fragment is missing or not a BookshelfActions, select-all
                // does nothing.
                val currentItem = ViewerUtils.findFragmentByTag(self.childFragmentManager, self.getViewPager())
                (currentItem as? BookshelfActions)?.selectAll()
            }
            2 -> {
                val self = target as SettingActivity
                self.finish()
            }
            3 -> {
                val self = target as SettingWebViewActivity
                self.webView.reload()
            }
            else -> {
                val self = target as StoreWebViewActivity
                // The BOOKSHELF raw value is the request code, and the store activity's result
                // handling must match on it.
                self.startActivityForResult(
                    Intent(self, BookshelvesActivity::class.java),
                    StoreWebViewActivity.RequestCode.BOOKSHELF.rawValue
                )
            }
        }
    }
}
