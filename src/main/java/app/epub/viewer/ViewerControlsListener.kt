/*
 * Reacts to page visibility and navigation events from the viewer. When the page becomes visible
 * and loading has ended, it marks content ready and posts a toolbar refresh, but only if the seek
 * bar is also ready and the toolbar is visible; it then queues ViewerRunnable on the main looper.
 * The title and toolbar buttons are re-enabled on every visible event, even while loading. Both
 * events pass the settings fragment, if present, to ViewEnableTask on the UI thread, with 0 after
 * visibility and 1 after navigation.
 */
package app.epub.viewer

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import app.bookreader.PageStateListener
import app.webview.ViewerRunnable
import com.talbeza.android.publus.epub.EpubViewerActivity

class ViewerControlsListener(private val epubViewer: EpubViewerActivity) : PageStateListener {

    override fun onVisibilityChanged(visibility: Boolean) {
        if (visibility) {
            epubViewer.let { activity ->
                if (!activity.viewer.loadingState.loading) {
                    activity.navigationBar.apply {
                        // contentReady stays set even when the refresh below is skipped.
                        contentReady.set(true)
                        if (seekBarReady.get() && toolBarState.isVisible()) {
                            handler.post(ControllerRefreshTask(this))
                        }
                    }

                    Handler(Looper.getMainLooper()).post(ViewerRunnable(epubViewer, 1))
                }


                // Only buttons that are visible get enabled; hidden ones keep their current state.
                if ((epubViewer.navigationBar.lazyTitleView.value as ImageButton).visibility == View.VISIBLE)
                    (epubViewer.navigationBar.lazyTitleView.value as ImageButton).isEnabled = true
                if ((epubViewer.navigationBar.lazyToolBarHost.value as ImageButton).visibility == View.VISIBLE)
                    (activity.navigationBar.lazyToolBarHost.value as ImageButton).isEnabled = true
                val fragmentSettings = activity.supportFragmentManager.findFragmentByTag(
                    EpubViewerActivity.FragmentTag.SETTINGS.name
                );
                (fragmentSettings as? SettingsFragmentHost.SettingsFragment)?.let {
                    epubViewer.runOnUiThread(
                        ViewEnableTask(
                            it,
                            0
                        )
                    )
                };
            }
        }
    }

    override fun onNavigate() {
        val fragmentSettings = epubViewer.supportFragmentManager.findFragmentByTag(
            EpubViewerActivity.FragmentTag.SETTINGS.name
        );
        (fragmentSettings as? SettingsFragmentHost.SettingsFragment)?.let {
            epubViewer.runOnUiThread(
                ViewEnableTask(
                    it,
                    1
                )
            )
        };
    }
}
