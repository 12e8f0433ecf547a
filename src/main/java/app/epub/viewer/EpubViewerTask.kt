/*
 * Runnable on the viewer activity. Mode 0 either builds and shows the first-run tutorial showcase
 * or, when it is not needed, resets the navigation bar. Any other mode shows the invalid-content
 * error. The tutorial path records three showcase targets, builds a themed showcase view with an
 * inflated button row, and fades it in. It then wraps the pieces in an EpubViewerShowcaseView
 * stored on the activity, applies any pending step, and switches the navigation bar to tutorial
 * mode.
 */
package app.epub.viewer

import android.animation.ObjectAnimator
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import com.github.amlcurran.showcaseview.targets.Target
import app.showcase.ShowcaseAnimationListener
import app.showcase.ShowcaseStartAction
import com.github.amlcurran.showcaseview.MaterialShowcaseDrawer as ShowcaseTheme
import app.showcase.TutorialShowcase
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.android.publus.epub.EpubViewerShowcaseView
import com.talbeza.android.publus.epub.PageIndexComposable.Companion.NavigationBarMode
import jp.omni7.sevennet_br.R

internal class EpubViewerTask(private val activity: EpubViewerActivity, private val mode: Int)
    : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // Any overlay left from an earlier showcase is hidden before deciding whether to
                // show a new one.
                activity.showcaseView?.overlay?.hide()
                var shown = false
                // The tutorial is shown only when it has not been passed yet and no fragment is
                // currently visible, so it does not open over a visible fragment.
                if (! activity.showcaseStore.isTutorialPassed()
                    && activity.supportFragmentManager.fragments.none { it.isVisible })
                {
                    shown = true
                    // Target order is Target.NONE first, then the navigation bar's cached view,
                    // then its back button view. Reading .value forces both lazy views to be
                    // created here.
                    activity.showcaseTargets = listOf(
                        Target.NONE,
                        activity.navigationBar.lazyCache.value as Target,
                        activity.navigationBar.lazyBackButtonView.value as Target,
                    )
                    val showcaseView = TutorialShowcase(activity).apply {
                        setTarget(Target.NONE)
                    }
                    val root = activity.findViewById<ViewGroup>(android.R.id.content)
                    // Using the current child count as the insertion index appends the showcase as
                    // the last, topmost child of the content root. For example, with 2 children it
                    // is added at index 2.
                    val verticalOffset = root.childCount
                    // Not attached to the view here; it is handed to EpubViewerShowcaseView below
                    // together with the view and button.
                    val listener = OnDismissShowcaseListener(activity, 1)
                    val buttonsContainerId = R.id.epub_viewer_buttons_container
                    val theme = R.style.CustomShowcaseTheme
                    TutorialShowcase.applyTheme(showcaseView, ShowcaseTheme(activity.resources))
                    TutorialShowcase.initialize(showcaseView)
                    showcaseView.setStyle(theme)
                    // One click listener is shared by the overlay and by the button added further
                    // down.
                    val clickListener = ViewerClickListener(activity, 1)
                    // A showcase already marked dismissed gets no overlay click handler and is
                    // hidden with GONE below instead of being animated.
                    if (! showcaseView.dismissState.isDismissed) {
                        showcaseView.overlayView?.setOnClickListener(clickListener)
                        showcaseView.isClickAttached = true
                    }
                    root.addView(showcaseView, verticalOffset)
                    if (! showcaseView.dismissState.isDismissed) {
                        var canLayout = false
                        // layoutToTarget runs only if the view already has a nonzero measured
                        // size. A 0x0 view, such as one not yet measured after addView, skips it.
                        if (showcaseView.measuredHeight > 0 && showcaseView.measuredWidth > 0) {
                            canLayout = true
                        }
                        if (canLayout) {
                            showcaseView.layoutToTarget()
                        }
                        val duration = showcaseView.animationDuration
                        val action = ShowcaseStartAction(showcaseView)
                        // Fades alpha from 0 to 1 over the showcase's own animation duration. The
                        // listener is given ShowcaseStartAction for this view.
                        val anim = ObjectAnimator.ofFloat(showcaseView, "alpha", 0f, 1f)
                            .apply {
                                setDuration(duration)
                                addListener(ShowcaseAnimationListener(action))
                            }
                        anim.start()
                    } else {
                        showcaseView.visibility = View.GONE
                    }
                    // The overlay view is set GONE whichever branch ran above.
                    showcaseView.overlayView!!.visibility = View.GONE
                    val width = showcaseView.resources
                        .getDimensionPixelSize(R.dimen.epub_viewer_tutorial_description_width)
                    val buttonContainer = LayoutInflater.from(showcaseView.context)
                        .inflate(R.layout.part_showcase_buttons, null) as ViewGroup
                    buttonContainer.id = buttonsContainerId
                    // -2 is WRAP_CONTENT, so the button row is width pixels wide, as tall as its
                    // content, and centered in the showcase.
                    buttonContainer.layoutParams = RelativeLayout.LayoutParams(width, - 2)
                        .apply {
                            addRule(RelativeLayout.CENTER_IN_PARENT)
                        }
                    val button = (buttonContainer
                        .findViewById<View>(R.id.showcase_button) as Button)
                        .apply {
                            setOnClickListener(clickListener)
                        }
                    showcaseView.addView(buttonContainer)
                    if (theme != null) {
                        val showcaseContext = showcaseView.context
                        // Reads the ShowcaseView styleable attributes from CustomShowcaseTheme to
                        // obtain the button label.
                        val array = showcaseContext.obtainStyledAttributes(
                            theme,
                            com.github.amlcurran.showcaseview.R.styleable.ShowcaseView
                        )
                        var buttonText = array.getString(com.github.amlcurran.showcaseview.R.styleable.ShowcaseView_sv_buttonText)!!
                        // An empty label falls back to the platform's OK string.
                        if (TextUtils.isEmpty(buttonText)) {
                            buttonText = showcaseContext.resources.getString(android.R.string.ok)
                        }
                        button.text = buttonText
                        // Recycled only after the text has been read, since a TypedArray must not
                        // be read after recycle.
                        array.recycle()
                    }
                    // Keeps the view, button row, button and dismiss listener together on the
                    // activity. The overlay hide at the start of run reaches the showcase through
                    // this field.
                    activity.showcaseView = EpubViewerShowcaseView(
                        showcaseView, buttonContainer, button, listener
                    )
                    // A pending step, if any, is applied to the new view with the targets stored
                    // above.
                    activity.showcaseStep?.apply(
                        activity.showcaseView!!, activity.showcaseTargets
                    )
                    activity.navigationBar.applyMode(NavigationBarMode.Tutorial)
                }
                // Without a tutorial, the step is cleared and the bar mode follows the viewer's
                // loading state: PageNotFixed while loading, otherwise the bar's default mode.
                if (! shown) {
                    activity.showcaseStep = null
                    val viewer = activity.viewer
                    val bar = activity.navigationBar
                    val state = viewer.loadingState
                    if (state.loading) {
                        bar.applyMode(NavigationBarMode.PageNotFixed)
                    } else {
                        bar.restoreDefaultMode()
                    }
                }
            }
            else -> activity.showInvalidContentError()
        }
    }
}
