/*
 * Callback that casts the untyped activity according to type, to a page callback or to the viewer
 * activity, so the caller must pass the matching object or the cast throws.
 */
package app.epub.viewer

import com.talbeza.android.publus.epub.EpubViewerActivity
import app.bookreader.ValueCallback2
import epub.nav.ProgressionDirection

class PageDirectionConsumer<T>(private val activity: Any, private val type: Int) : ValueCallback2<T> {
    override fun accept(value: T?) {
        // type 0 passes the lowest current page to a callback, any other type applies a new page direction
        when(type) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val func = activity as (Int) -> Unit
                (value as IntArray?)?.minOrNull()?.let {
                    func.invoke(it)
                }
            }
            else -> {
                activity as EpubViewerActivity
                val direction = value as ProgressionDirection?

                activity.run {
                    // Throws if a null direction arrives.
                    sampleEntry = direction!!
                    // Right-to-left books get a reversed seek bar before the layout is refreshed.
                    navigationBar.seekBarView().isReversed = sampleEntry == ProgressionDirection.RIGHT_TO_LEFT

                    viewer.refreshLayout(false)
                }
            }
        }
    }
}
