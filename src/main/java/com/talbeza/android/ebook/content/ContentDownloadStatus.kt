/*
 * Names the download states of a content body and pairs each with its stored Int code.
 */
package com.talbeza.android.ebook.content

/**
 * Download state of a content body; rawValue is what content.realm stores (RealmContentBody.downloadStatus, 0 by default).
 */
enum class ContentDownloadStatus(val rawValue: Int) {
    UNDOWNLOADED(0),
    DOWNLOADING(1),
    FINISHED(2)
}
