/*
 * Lists the five sort orders available for bookshelf contents, by last-read date, purchase date,
 * title, order in series or creator.
 */
package com.talbeza.android.ebook.bookshelf

enum class ContentSortKey {
    BY_LAST_READ_AT,
    BY_BOUGHT_AT,
    BY_TITLE,
    BY_ORDER_IN_SERIES,
    BY_CREATOR,
}
