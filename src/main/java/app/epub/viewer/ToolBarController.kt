/*
 * Drives the viewer's toolbars through a mode state machine and through direct ViewAnimator
 * switching. NavigationBarState holds the current mode, the mode to return to, and a visibility
 * flag. switchMode and applyMode replace that state, carry visibility over, and hand it to the
 * mode's own apply together with this controller. setBarsShown, showBarsTemporarily and
 * hideSystemUi flip the animators between child 0 and 1 and set the window's system UI flags. A
 * 5-second hide is posted on a main-thread handler. onCreate2 and onSaveInstanceState carry the
 * mode and visibility across recreation.
 */
package app.epub.viewer

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.ViewAnimator
import jp.omni7.sevennet_br.R
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.android.publus.epub.PageIndexComposable.Companion.NavigationBarMode
import com.talbeza.android.publus.epub.widget.ReversibleSeekBar
import java.util.concurrent.atomic.AtomicBoolean
import app.lifecycle.ActivityHost

/**
 * ビューアーのツールバーを制御する.
 */
class ToolBarController(
    activity: EpubViewerActivity
) : ActivityHost {

    /**
     * Written by setBarsShown. While it is true, hideSystemUi leaves the bars and the window flags
     * alone.
     */
    var barsVisible: Boolean = false

    var visibilityListener: VisibilityListener? = null

    var progressListener: ProgressListener? = null

    override val activity: GenericPublusApplicationActivity = activity

    /**
     * Starts in ContentNotShown with no previous mode, so until onCreate2 or a mode change,
     * visibility comes from that mode's operability.
     */
    var toolBarState = NavigationBarState(NavigationBarMode.ContentNotShown, null)

    /**
     * Each lazy below runs its finder once, on first value access, and keeps the result. Because
     * the type is Any, every use site casts, and a wrong cast throws ClassCastException.
     */
    val lazyCache: Lazy<Any> = lazy(ViewerPresenterFactory(this))

    /**
     * Reading this also forces backButton, since its initializer wraps that button.
     */
    val lazyBackButtonView: Lazy<Any> = lazy(PageCountLambda(this))

    val seekBar: Lazy<Any> = lazy(SeekBarProvider2(this))

    val toolBarTopView: Lazy<Any> = lazy(ToolbarLookup(this))

    val toolBarBottomView: Lazy<Any> = lazy(ViewAnimatorProvider(this))

    /**
     * ViewerPageVisibilityListener reads this as an ImageButton and makes it INVISIBLE.
     */
    val pageCounterLabel: Lazy<Any> = lazy(BackButtonFinder(this))

    val contentNavigationView: Lazy<Any> = lazy(SeekBarProvider(this))

    val toolBarView: Lazy<Any> = lazy(ViewAnimatorLambda(this))

    val currentPageLabel: Lazy<Any> = lazy(CurrentPageFinder(this))

    val totalPageLabel: Lazy<Any> = lazy(PageCountFinder(this))

    val backButton: Lazy<Any> = lazy(BackButtonLambda(this))

    /**
     * The first access hides the button, so it stays GONE until setContentType(SAMPLE) shows it.
     */
    val buyButtonView: Lazy<Any> = lazy(BuyButtonLambda(this))

    val buyButton: Lazy<Any> = lazy(TocButtonFinder(this))

    val lazyToolBarHost: Lazy<Any> = lazy(SettingsButtonFinder(this))

    val lazyTitleView: Lazy<Any> = lazy(BookmarkButtonFinder(this))

    val tableOfContentsView: Lazy<Any> = lazy(HideSeekBarBackground(this))

    /**
     * Bound to the main looper, so the posted hide runs on the UI thread.
     */
    var handler: Handler = Handler(Looper.getMainLooper())

    /**
     * There is one shared instance, so removeCallbacks before each postDelayed leaves at most one
     * pending hide.
     */
    var hideBarsRunnable: HideBarsTask = HideBarsTask(this)

    /**
     * Both flags gate the navigation child in setBarsShown, and resetBarState clears them.
     */
    val seekBarReady: AtomicBoolean = AtomicBoolean(false)
    val contentReady: AtomicBoolean = AtomicBoolean(false)
    /**
     * Only setContentType changes it. SAMPLE is the starting value.
     */
    var contentType: ContentType = ContentType.SAMPLE
        private set

    /**
     * Cancels any pending delayed hide so it does not run while the host is away (the activity
     * calls it from onPause).
     */
    override fun onDestroy() {
        handler.removeCallbacks(hideBarsRunnable)
    }

    /**
     * Restores the saved mode as previousMode, not as mode, so a later restoreDefaultMode or
     * applyModeOrDefault returns to it while the current state keeps its mode.
     */
    override fun onCreate2(savedInstanceState: Bundle?) {
        val value = savedInstanceState?.getInt(TOOL_BARS_STATE)
                ?: NavigationBarMode.ContentNotShown.rawValue
        // An int matching none of the five rawValues falls back to ContentNotShown.
        val mode = when (value) {
            NavigationBarMode.Tutorial.rawValue -> NavigationBarMode.Tutorial
            NavigationBarMode.PageNotFixed.rawValue -> NavigationBarMode.PageNotFixed
            NavigationBarMode.Normal.rawValue -> NavigationBarMode.Normal
            NavigationBarMode.TableOfContent.rawValue -> NavigationBarMode.TableOfContent
            NavigationBarMode.Settings.rawValue -> NavigationBarMode.Settings
            else -> NavigationBarMode.ContentNotShown
        }
        toolBarState.previousMode = mode
        // The flag defaults to true when the key is absent, so only an explicitly saved false
        // hides the bars. With previousMode now set, isVisible reads the stored flag.
        if (savedInstanceState == null || savedInstanceState.getBoolean(IS_TOOL_BARS_SHOWN, true)) {
            toolBarState.apply {
                visible = true
                apply(this@ToolBarController)
            }
        } else {
            hideBars()
        }
    }

    /**
     * Saves the current mode, not previousMode, together with the computed visibility. A null
     * bundle saves nothing.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putInt(TOOL_BARS_STATE, toolBarState.mode.rawValue)
        outState?.putBoolean(IS_TOOL_BARS_SHOWN, toolBarState.isVisible())
    }



    /** ツールバーを非表示にする. */
    fun hideBars() {
        toolBarState.apply {
            visible = false
            apply(this@ToolBarController)
        }
    }

    /**
     * Returns to the remembered mode, or to Normal when none is remembered. Tutorial is never left
     * this way.
     */
    fun restoreDefaultMode() {
        if (toolBarState.mode == NavigationBarMode.Tutorial) {
            return
        }
        applyMode(toolBarState.previousMode ?: NavigationBarMode.Normal)
    }

    /**
     * ツールバー状態を切り替える
     */
    fun applyModeOrDefault(default: NavigationBarMode) {
        applyMode(toolBarState.previousMode ?: default)
    }

    /**
     * No-op when the mode is unchanged. Unlike applyMode, the new state always remembers the mode
     * being left. For example, Normal to Settings gives previousMode Normal, so isVisible reads
     * the carried flag rather than Settings' operability.
     */
    fun switchMode(mode: NavigationBarMode) {
        val currentMode = toolBarState.mode
        if (mode == currentMode) {
            return
        }

        val newState = NavigationBarState(mode, currentMode).apply {
            visible = toolBarState.isVisible()
        }
        // Read before the swap, because afterwards isVisible would answer for the new state.
        val visible = toolBarState.isVisible()
        val previous = newState.previousMode ?: toolBarState.previousMode
        toolBarState = newState
        newState.apply {
            this.visible = visible
            if (mode != previous) {
                previousMode = previous
            }
            apply(this@ToolBarController)
        }
    }

    /**
     * After this, setBarsShown keeps the navigation animator on child 0 until both ready flags are
     * set again.
     */
    fun resetBarState() {
        (tableOfContentsView.value as View).visibility = View.INVISIBLE
        seekBarReady.set(false)
        contentReady.set(false)
        (contentNavigationView.value as ViewAnimator).displayedChild = 0
    }

    /**
     * Types other than SAMPLE and FULL are recorded but leave the buy button as it is.
     */
    fun setContentType(value: ContentType) {
        contentType = value
        when (value) {
            ContentType.SAMPLE -> (buyButtonView.value as ImageButton).visibility = View.VISIBLE
            ContentType.FULL -> (buyButtonView.value as ImageButton).visibility = View.GONE
            else -> {}
        }
    }

    /**
     * The new previousMode is taken from the old state's previousMode and stays null if it equals
     * the target. For example, with old previousMode Normal, applyMode(Normal) leaves it null, so
     * Normal's operability decides visibility. applyMode(Settings) keeps Normal, so the carried
     * flag decides.
     */
    fun applyMode(mode: NavigationBarMode) {
        val newState = NavigationBarState(mode, null)

        val visible = toolBarState.isVisible()

        val previous = newState.previousMode ?: toolBarState.previousMode

        toolBarState = newState
        newState.apply {
            this.visible = visible

            if (mode != previous) {
                previousMode = previous
            }
            apply(this@ToolBarController)
        }
    }


    // モードと可視状態の組に応じてツールバーの振る舞いを制御する
    class NavigationBarState(val mode: NavigationBarMode, var previousMode: NavigationBarMode?) {
        /**
         * Stored flag. isVisible ignores it when previousMode is null and the mode's operability
         * is ALWAYS_VISIBLE or ALWAYS_INVISIBLE.
         */
        var visible = false

        /**
         * Passes the computed visibility, not the raw flag, to the mode.
         */
        fun apply(composable: ToolBarController) {
            mode.apply(composable, isVisible())
        }

        fun isVisible(): Boolean {
            val value = if (previousMode == null) {
                when (mode.operability) {
                    NavigationBarMode.Operability.ALWAYS_VISIBLE -> true
                    NavigationBarMode.Operability.ALWAYS_INVISIBLE -> false
                    else -> visible
                }
            } else visible
            return value
        }

        override fun toString(): String = mode.toString() + "{ isVisible = " + isVisible() + " , previous = " + previousMode?.name + " }"
    }

    /**
     * The safe cast makes a missing or non-TextView title view a no-op. A null title falls back to
     * the viewer title string.
     */
    fun setTitle(title: String?) {
        (findView(R.id.title) as? TextView)?.apply {
            text = title ?: activity.getString(R.string.title_epub_viewer)
        }
    }


    /**
     * Converts the 0-based seek bar values to 1-based labels. For example, progress 0 with max 9
     * shows "1" and "10".
     */
    fun updatePageLabels(seekBar: ReversibleSeekBar) {
        (currentPageLabel.value as TextView).text = (seekBar.progress + 1).toString()
        (totalPageLabel.value as TextView).text = (seekBar.max + 1).toString()
    }

    /**
     * Passing false neither hides the view nor detaches the listener here. The labels are
     * refreshed in both cases.
     */
    fun setSeekBarVisible(visible: Boolean) {
        if (visible) {
            (tableOfContentsView.value as View).visibility = View.VISIBLE
            seekBarView().setOnSeekBarChangeListener(SeekBarChangeListener(this))
            seekBarView()
        }
        updatePageLabels(seekBarView())
    }


    /**
     * Unlike setBarsShown, this leaves barsVisible and the content-navigation animator untouched,
     * and it hides the tableOfContentsView view.
     */
    fun showBarsTemporarily() {
        (tableOfContentsView.value as View).visibility = View.INVISIBLE
        activity.window.decorView.systemUiVisibility = 1024
        setDisplayedChildAnimated(toolBarTopView.value as ViewAnimator, 1)
        setDisplayedChildAnimated(toolBarBottomView.value as ViewAnimator, 1)
        setDisplayedChildAnimated(toolBarView.value as ViewAnimator, 1)

        // Restarts the 5000 ms timer, so repeated calls keep pushing the hide back.
        handler.removeCallbacks(hideBarsRunnable)
        handler.postDelayed(hideBarsRunnable, 5000)
    }

    /**
     * In each animator, child 1 is the shown page and child 0 the hidden one.
     */
    fun setBarsShown(shown: Boolean) {
        barsVisible = shown
        activity.window.decorView.systemUiVisibility = if (barsVisible) 1024 else 5380
        val child = if (barsVisible) 1 else 0
        setDisplayedChildAnimated(toolBarTopView.value as ViewAnimator, child)
        setDisplayedChildAnimated(toolBarBottomView.value as ViewAnimator, child)
        // The navigation part is only shown once both the content and the seek bar are ready.
        setDisplayedChildAnimated(
            contentNavigationView.value as ViewAnimator,
            if (child != 1 || !contentReady.get() || !seekBarReady.get()) 0 else 1
        )
        setDisplayedChildAnimated(toolBarView.value as ViewAnimator, child)
        // Hiding does not cancel a hide that is already posted.
        if (barsVisible) {
            handler.removeCallbacks(hideBarsRunnable)
            handler.postDelayed(hideBarsRunnable, 5000)
        }
    }


    /**
     * Switches the animators directly rather than through setDisplayedChildAnimated, and leaves
     * the content-navigation animator as it is.
     */
    fun hideSystemUi() {
        if (barsVisible) {
            return
        }
        // Immersive sticky full screen with hidden navigation.
        activity.window.decorView.systemUiVisibility = 5380
        (toolBarTopView.value as ViewAnimator).displayedChild = 0
        (toolBarBottomView.value as ViewAnimator).displayedChild = 0
        (toolBarView.value as ViewAnimator).displayedChild = 0
    }

    /**
     * When the child is already displayed, the in-animation is cleared around the assignment and
     * then restored, so only a real change animates.
     */
    fun setDisplayedChildAnimated(view: ViewAnimator, child: Int) {
        var shouldAnimate = view.displayedChild != child
        val inAnimation = view.inAnimation
        if (!shouldAnimate) {
            view.inAnimation = null
        }
        view.displayedChild = child
        if (!shouldAnimate) {
            view.inAnimation = inAnimation
        }
    }

    interface VisibilityListener {
        fun onVisibilityChanged()
    }

    interface ProgressListener {
        fun onPageSeek(originProgress: Int)
    }

    /**
     * Callers get ClassCastException if the found view is not a ReversibleSeekBar.
     */
    fun seekBarView(): ReversibleSeekBar = seekBar.value as ReversibleSeekBar


    /**
     * Bundle keys shared by onSaveInstanceState and onCreate2.
     */
    companion object {
        const val TOOL_BARS_STATE: String = "TOOL_BARS_STATE"
        const val IS_TOOL_BARS_SHOWN: String = "IS_TOOL_BARS_SHOWN"
    }
}
