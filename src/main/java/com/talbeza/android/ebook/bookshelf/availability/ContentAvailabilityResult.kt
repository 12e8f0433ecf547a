/*
 * Lists the outcomes of a content availability check: AVAILABLE, or one of four failure cases
 * about expiry, device time or offline time.
 */
package com.talbeza.android.ebook.bookshelf.availability

enum class ContentAvailabilityResult {
    AVAILABLE,
    CONTENT_IS_EXPIRED,                 // コンテンツの期限切れ
    INVALID_DEVICE_TIME_GAP,            // 端末の時計が大きくずれている
    INVALID_OFFLINE_TIME,
    INVALID_CURRENT_TIME_AND_LAST_CLOSED_TIME, // 現在時刻と最終クローズ時刻の関係が不正
}
