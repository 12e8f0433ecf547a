/*
 * Declares an Animation subclass with no overrides, which SeriesBookshelfFragment uses with
 * duration 0 for instant transitions.
 */
package app.bookshelf.series

import android.view.animation.Animation

class ZeroDurationAnimation : Animation()
