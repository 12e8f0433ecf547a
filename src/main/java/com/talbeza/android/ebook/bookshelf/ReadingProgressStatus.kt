/*
 * Names the three reading states and pairs each with its Int code.
 */
package com.talbeza.android.ebook.bookshelf

/**
 * Reading progress of a content; rawValue is the API's reading_progress_status and the stored Int.
 */
enum class ReadingProgressStatus(val rawValue: Int) {
    UNREAD(0),
    READING(1),
    FINISHED(2)
}
