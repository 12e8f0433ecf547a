/*
 * A progress dialog whose bar and message the copy code updates while the copy runs.
 * onCreateContentView keeps the bar found in the inflated layout, and messageTextView looks up the
 * AlertDialog's standard message view on each read.
 */
package app.rental.expiry

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.talbeza.android.publus.common.ProgressDialogFragment
import jp.omni7.sevennet_br.R

/**
 * Progress dialog of the save-location copy: a bar in percent (layout dialog_bar_progress_centering,
 * put in the arguments by the caller) under the dialog's message, which the caller rewrites as the
 * copy goes on.
 */
class CopyProgressDialogFragment : ProgressDialogFragment() {

    /**
     * Set only when the content view is created, so callers must check for null before updating
     * progress.
     */
    var progressBar: ProgressBar? = null

    /** The dialog's message view; null until the dialog is shown. */
    val messageTextView: TextView?
        get() = (dialog as? AlertDialog)?.findViewById(android.R.id.message)

    override fun onCreateContentView(contentView: View): View {
        progressBar = contentView.findViewById(R.id.progress_bar)
        return contentView
    }
}
