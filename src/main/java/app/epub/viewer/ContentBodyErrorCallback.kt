/*
 * Receives an error result for the EPUB viewer, casts it to ApiResult, hides the progress
 * indicator and hands the error to the activity.
 */
package app.epub.viewer

import app.error.ApiResult
import app.async.ResultCallback
import com.talbeza.android.publus.epub.EpubViewerActivity

internal class ContentBodyErrorCallback(
    private val activity: EpubViewerActivity,
    private val kind: Int,
) : ResultCallback<Any?> {
    override fun onResult(error: Any?) {
        // Both values of kind run the same steps; a value that is not an ApiResult throws on the
        // cast.
        when (kind) {
            0 ->
                (error as ApiResult).let {
                    activity.showProgress(false)
                    activity.handleError(it)
                }
            else ->
                (error as ApiResult).let {
                    activity.showProgress(false)
                    activity.handleError(it)
                }
        }
    }
}
