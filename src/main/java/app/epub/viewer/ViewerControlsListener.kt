package app.epub.viewer

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import app.bookreader.PageStateListener
import app.webview.ViewerRunnable
import com.talbeza.android.publus.epub.EpubViewerActivity
import jp.welvimex.chromium.base.ThreadUtils

class ViewerControlsListener(private val epubViewer: EpubViewerActivity) : PageStateListener {

    override fun onVisibilityChanged(visibility: Boolean) {
        if (visibility) {
            epubViewer.let { activity ->
                if (!activity.viewer.loadingState.isLoading) {
                    activity.navigationBar.apply {
                        contentReady.set(true)
                        if (seekBarReady.get() && toolBarState.isReady()) {
                            handler.post(ControllerRefreshTask(this))
                        }
                    }

                    Handler(Looper.getMainLooper()).post(ViewerRunnable(epubViewer, 1))
                }


                if ((epubViewer.navigationBar.lazyTitleView.value as ImageButton).visibility == View.VISIBLE)
                    (epubViewer.navigationBar.lazyTitleView.value as ImageButton).isEnabled = true
                if ((epubViewer.navigationBar.lazyToolBarHost.value as ImageButton).visibility == View.VISIBLE)
                    (activity.navigationBar.lazyToolBarHost.value as ImageButton).isEnabled = true
                val fragmentSettings = activity.settingsFragmentHostLazy.value.activity.supportFragmentManager.findFragmentByTag(
                    EpubViewerActivity.FragmentTag.SETTINGS.name
                );
                (fragmentSettings as? SettingsFragmentHost.SettingsFragment)?.let {
                    ThreadUtils.runOnUiThread(
                        SettingsUpdateTask(
                            it,
                            0
                        )
                    )
                };
            }
        }
    }

    override fun onNavigate() {
        val fragmentSettings = epubViewer.settingsFragmentHostLazy.value.activity.supportFragmentManager.findFragmentByTag(
            EpubViewerActivity.FragmentTag.SETTINGS.name
        );
        (fragmentSettings as? SettingsFragmentHost.SettingsFragment)?.let {
            ThreadUtils.runOnUiThread(
                SettingsUpdateTask(
                    it,
                    1
                )
            )
        };
    }
}
