/*
 * On each toolbar visibility change, asks the viewer for the current page numbers. Its callback
 * passes the viewer's totalPageCount and the reported page to setPageProgress.
 */
package com.talbeza.android.publus.epub

import app.epub.viewer.PageDirectionConsumer
import app.epub.viewer.ToolBarController

class PageCountListener(private val activity: EpubViewerActivity) : ToolBarController.VisibilityListener {
    override fun onVisibilityChanged() {
        val viewer = activity.viewer
        viewer.fetchCurrentPageNumbers(PageDirectionConsumer({ page: Int ->
            val pageCount = activity.viewer.totalPageCount

            activity.setPageProgress(pageCount, page)
        }, 0))
    }

}
