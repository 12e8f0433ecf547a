/*
 * Declares how each bookshelf screen saves and reads back its list layout and sort key, keyed by
 * ScreenName. setSortKey accepts null, but getSortKey returns a non-null key, so an implementation
 * must supply one when nothing was stored.
 */
package com.talbeza.android.publus.bookshelf

import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.publus.bookshelf.adapter.GenericBookshelfRecyclerAdapter

interface ViewModeRepository {
    /**
     * 画面単位でリストの表示形式を保存する enum。
     */
    enum class ScreenName(val rawValue: Int) {
        /**
         * rawValue fixes each screen's integer from 0 to 2, whatever the declaration order.
         */
        ALL_CONTENTS(0),
        SERIES_LIST(1),
        IN_SERIES(2);
    }

    /**
     * リストの表示形式を保存する
     */
    fun setLayout(screenName: ScreenName, value: GenericBookshelfRecyclerAdapter.Layout)

    /**
     * リストの表示形式を読み出す
     */
    fun getLayout(screenName: ScreenName): GenericBookshelfRecyclerAdapter.Layout

    /**
     * 指定した画面のコンテンツ・シリーズの並び替えを保存する
     */
    fun setSortKey(screenName: ScreenName, sortKey: ContentSortKey?)

    /**
     * 指定した画面のコンテンツ・シリーズの並び替えを読み出す
     */
    fun getSortKey(screenName: ScreenName): ContentSortKey
}
