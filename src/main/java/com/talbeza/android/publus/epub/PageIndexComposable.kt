/*
 * Defines NavigationBarMode, with one constant per viewer state. Each constant carries an
 * Operability that says whether the bars are forced visible, forced hidden or left to the user.
 * Each also has an apply that drives a ToolBarController's bars for a requested visibility. The
 * default apply only shows or hides the bars. Constants override it to add temporary showing, to
 * remove a pending hideBarsRunnable, or to reset toolbar views. rawValue gives each mode an
 * integer id that differs from its declaration order.
 */
package com.talbeza.android.publus.epub

import android.view.View
import android.widget.ViewAnimator
import app.epub.viewer.ToolBarController

interface PageIndexComposable {

    companion object {

        // 各モードの表示条件を決める
        enum class NavigationBarMode(val rawValue: Int) {

            /**
             * Sets the bars exactly as requested with no auto-hide. It also shows child 0 of the
             * content navigation animator, makes the table of contents view visible and removes
             * the seek bar's change listener.
             */
            Tutorial(1) {
                override val operability = Operability.ALWAYS_VISIBLE
                override fun apply(composable: ToolBarController, isVisible: Boolean) {
                    // show bar if explicitly requested to show
                    composable.setBarsShown(isVisible)

                    // 万一タイマー予約されていても機能させない
                    composable.handler.removeCallbacks(composable.hideBarsRunnable)
                    (composable.contentNavigationView.value as ViewAnimator).displayedChild = 0

                    (composable.tableOfContentsView.value as View).visibility = View.VISIBLE

                    composable.seekBarView().setOnSeekBarChangeListener(null)

                }
            },


            /**
             * rawValue 0 differs from this constant's declaration position 1, so code that needs
             * the integer must use rawValue, not ordinal. The removal of hideBarsRunnable runs
             * after showBarsTemporarily.
             */
            ContentNotShown(0) {
                override val operability = Operability.ALWAYS_VISIBLE
                override fun apply(composable: ToolBarController, isVisible: Boolean) {
                    // show bar if explicitly requested to show
                    // hide bar automatically if explicitly requested to hide
                    if (isVisible)
                        composable.showBarsTemporarily()
                    else
                        composable.hideSystemUi()

                    // 万一タイマー予約されていても機能させない
                    composable.handler.removeCallbacks(composable.hideBarsRunnable)
                }
            },

            /**
             * Keeps USER_OPERABLE. A show request goes through showBarsTemporarily, and a hide
             * request calls hideSystemUi instead of setBarsShown(false).
             */
            PageNotFixed(2) {
                override fun apply(composable: ToolBarController, isVisible: Boolean) {
                    // show bar if explicitly requested to show
                    // hide bar automatically if explicitly requested to hide
                    if (isVisible)
                        composable.showBarsTemporarily()
                    else
                        composable.hideSystemUi()
                }
            },


            /**
             * Uses both defaults: USER_OPERABLE and a plain setBarsShown.
             */
            Normal(3),

            /**
             * Runs the default setBarsShown first, then removes any pending hideBarsRunnable.
             */
            TableOfContent(4) {
                override fun apply(composable: ToolBarController, isVisible: Boolean) {
                    // show bar if explicitly requested to show
                    // hide bar automatically if explicitly requested to hide
                    super.apply(composable, isVisible)

                    // 万一タイマー予約されていても機能させない
                    composable.handler.removeCallbacks(composable.hideBarsRunnable)
                }
            },


            /**
             * operability and apply are independent here: apply(composable, true) still shows the
             * bars even though the mode reports ALWAYS_INVISIBLE.
             */
            Settings(5) {
                override val operability = Operability.ALWAYS_INVISIBLE
            };

            open val operability = Operability.USER_OPERABLE

            open fun apply(composable: ToolBarController, isVisible: Boolean) = composable.setBarsShown(isVisible)

            enum class Operability {
                ALWAYS_VISIBLE,
                ALWAYS_INVISIBLE,
                USER_OPERABLE
            }

            companion object {

            }
        }
    }

}
