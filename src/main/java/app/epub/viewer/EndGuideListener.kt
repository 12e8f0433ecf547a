/*
 * Listens for scroll events in the viewer and, when a scroll finishes, shows a choice dialog with
 * one operation: buying the content for a sample, or closing it otherwise. The arguments carry the
 * operation count, the negative button label and, for samples, the content id to buy.
 */
package app.epub.viewer

import android.os.Bundle
import app.bookreader.ScrollListener
import app.ui.util.ActivityUtils
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.publus.common.ChoiceDialogFragment
import com.talbeza.android.publus.epub.EpubViewerActivity
import jp.omni7.sevennet_br.R

internal class EndGuideListener(
    private val activity: EpubViewerActivity,
) : ScrollListener {
    override fun onBegin() {
    }

    override fun onFinish() {
        val args = Bundle()
        val operations = ArrayList<String>()
        // A null contentItem fails this identity check, so it takes the full-version branch.
        if (activity.contentItem?.contentType === ContentType.SAMPLE) {
            // お試し読みの場合
            operations.add(activity.getString(R.string.epub_viewer_dialog_buy_this_content))
            args.putLong(EpubViewerActivity.EndGuideDialogExtraKey.CONTENT_ID_TO_BUY.name, activity.contentId)
        } else {
            // 製品版の場合
            operations.add(activity.getString(R.string.epub_viewer_dialog_close_this_content))
        }
        // Each branch adds exactly one entry, so the count stored here is 1.
        args.putInt(EpubViewerActivity.EndGuideDialogExtraKey.OPERATIONS_SIZE.name, operations.size)
        args.putString(
            "negative_text",
            activity.getString(R.string.Dialog_Button_Label_Negative)
        )
        val newInstance = ChoiceDialogFragment.newInstance(activity, args, operations)
        ActivityUtils.showDialogSafely(
            activity,
            newInstance,
            EpubViewerActivity.FragmentTag.END_GUIDE_OPERATIONS.name
        )
    }
}
