/*
 * Click listener for five screens, with kind choosing the branch and the cast of target. Kind 0
 * restarts sync as a user action, and kind 1 refreshes every bookshelf child. Kind 2 cancels and
 * closes the settings dialog, and kind 3 hides the table of contents. Every other kind finishes
 * the settings WebView activity.
 */
package ui.handlers

import android.view.View
import app.bookshelf.ui.BookshelfActions
import app.sync.SyncScheduler
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.bookshelf.fragment.SeriesFragment
import com.talbeza.android.publus.setting.SettingWebViewActivity
import app.epub.viewer.SettingsFragmentHost
import app.epub.viewer.TableOfContentsPresenter

class ModeClickListener(
    val target: Any,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val self = target as BookshelvesActivity
                // The flag is set before the scheduler restarts.
                self.syncStartedByUser = true
                // Cancel and start run under one lock on SyncScheduler, so other code locking on
                // it cannot slip in between them.
                synchronized(SyncScheduler) {
                    SyncScheduler.cancel()
                    SyncScheduler.start(self)
                }
            }
            1 -> {
                val self = target as SeriesFragment
                for (child in self.childFragmentManager.fragments) {
                    (child as? BookshelfActions)?.refresh()
                }
            }
            2 -> {
                val self = target as SettingsFragmentHost.SettingsFragment
                // Without a dialog, nothing happens.
                self.dialog?.let { dlg ->
                    self.onCancel(dlg)
                    if (dlg.isShowing) {
                        self.dismiss()
                    }
                }
            }
            3 -> {
                val self = target as TableOfContentsPresenter
                // GONE also removes the layout from measurement. The close listener, when set,
                // receives the same clicked view.
                self.tocLayout.value.visibility = View.GONE
                self.closeListener?.onClick(v)
            }
            else -> {
                val self = target as SettingWebViewActivity
                self.finish()
            }
        }
    }
}
