/*
 * Wraps the tutorial overlay and its button, and walks the overlay through three steps over a list
 * of targets.
 */
package com.talbeza.android.publus.epub

import android.view.ViewGroup
import android.widget.Button
import app.epub.viewer.OnDismissShowcaseListener
import app.showcase.TutorialShowcase
import com.github.amlcurran.showcaseview.targets.Target

/**
 * The viewer's tutorial: the showcase overlay with its button row. The steps walk the showcase
 * over the targets kept by the activity (start, seek bar, back button), one per step.
 */
class EpubViewerShowcaseView(
    val overlay: TutorialShowcase,
    val buttonContainer: ViewGroup,
    val button: Button,
    val dismissListener: OnDismissShowcaseListener
) {
    /**
     * The dismiss listener is wired once, at construction, and every step shares it.
     */
    init {
        overlay.setOnShowcaseEventListener(dismissListener)
    }

    /** A tutorial step; rawValue is the value saved in the instance state (1 to 3). */
    enum class Step(val rawValue: Int) {
        /**
         * rawValue runs from 1 to 3, while next and apply use the ordinal, 0 to 2.
         */
        First(1),
        Second(2),
        Third(3);

        /** The following step, or null after the last one. */
        fun next(): Step? = values().getOrNull(ordinal + 1)

        /** Moves the showcase to this step's target (targets are in step order). */
        fun apply(view: EpubViewerShowcaseView, targets: List<Target>) {
            // Targets are indexed by ordinal, so Second uses targets[1]. A list that is too short
            // leaves the showcase where it is.
            val target = targets.getOrNull(ordinal) ?: return
            // This passes false for First and true for later steps as setShowcase's animate flag,
            // so only the first placement is not animated.
            view.overlay.setShowcase(target, this != First)
        }
    }
}
