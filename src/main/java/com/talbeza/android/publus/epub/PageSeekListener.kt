/*
 * Turns a zero-based seek progress into a one-based page number, so progress 0 becomes page 1. It
 * then asks the viewer to move there, handing the activity and the page to PageCountCallback.
 */
package com.talbeza.android.publus.epub

import app.epub.viewer.PageCountCallback
import app.epub.viewer.ToolBarController

class PageSeekListener(private val activity: EpubViewerActivity) : ToolBarController.ProgressListener {
    override fun onPageSeek(originProgress: Int) {
        // seek position to page number
        val pageNo = originProgress + 1
        val viewer = activity.viewer
        viewer.moveToPage(pageNo, PageCountCallback(activity, pageNo))
    }

}
