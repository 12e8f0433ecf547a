/*
 * Wraps the four bookmark endpoints of BookmarkApiService (delete, list, add, update). Each method
 * builds a Call through apiConfiguration.service, enqueues it, and returns a new d object right
 * away. The Retrofit callbacks then report into that same object. A transport failure passes
 * ApiResult(throwable) to m, and a 2xx response passes the method's value to n. Any other status
 * is turned into a message through the shared errorJsonAdapter and mapped by status code to an
 * ApiResult subtype for m. The repository holds no state besides apiConfiguration.
 */
package com.talbeza.android.ebook.content.api

import app.error.ApiAuthResult
import app.error.ApiErrorResult
import app.error.ApiResult
import app.error.ApiUpgradeRequiredResult
import com.talbeza.android.ebook.common.api.ApiConfigurable
import com.talbeza.android.ebook.common.api.UPGRADE_REQUIRED
import com.talbeza.android.ebook.common.api.errorMessage
import h6.i_2
import j6.d
import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * ブックマーク関連のAPIについての操作をするためのクラス
 *
 * @property apiConfiguration APIへアクセスするためのインスタンスを取得できる
 */
internal class BookmarkApiRepository(apiConfiguration: ApiConfigurable<BookmarkApiService>) {

    /** BookmarkApiServiceへアクセスするためのクラス */
    val apiConfiguration: ApiConfigurable<BookmarkApiService> = apiConfiguration

    /**
     * ブックマークの削除
     */
    fun deleteBookmark(contentId: Long, bookmarkId: Long):
            i_2<Unit, ApiResult, Unit> =
        d<Unit, ApiResult, Unit>().apply {
            // apply returns the d instance as soon as the call is enqueued, so the caller gets it
            // before any callback has run; the callbacks later report into that same instance
            // through m and n.
            apiConfiguration.service
                .deleteBookmark(contentId, bookmarkId)
                .enqueue(object : Callback<DeleteBookmarkResponse> {
                    // Retrofit calls onFailure when no HTTP response was obtained, such as on a
                    // network error, so the throwable itself is wrapped in a plain ApiResult.
                    override fun onFailure(call: Call<DeleteBookmarkResponse>, t: Throwable) {
                        m(ApiResult(t))
                    }

                    // Every HTTP response arrives here, including 4xx and 5xx, not in onFailure,
                    // so the status code must be checked.
                    override fun onResponse(
                        call: Call<DeleteBookmarkResponse>,
                        response: Response<DeleteBookmarkResponse>,
                    ) {
                        // isSuccessful is true for 2xx codes. The delete response body is never
                        // read, so only Unit is passed on.
                        if (response.isSuccessful) {
                            n(Unit)
                        } else {
                            // 503 Service Temporarily Unavailable の場合を切り分ける
                            val message = response.errorMessage(apiConfiguration.errorJsonAdapter)
                            // Status mapping: 401 and 403 both become ApiAuthResult, 503 becomes
                            // ApiErrorResult, and UPGRADE_REQUIRED becomes
                            // ApiUpgradeRequiredResult. Anything else, for example a 404 or 500,
                            // falls to a plain ApiResult carrying the same parsed message.
                            m(when (response.code()) {
                                401 -> ApiAuthResult(message)
                                403 -> ApiAuthResult(message)
                                503 -> ApiErrorResult(message)
                                UPGRADE_REQUIRED -> ApiUpgradeRequiredResult(message)
                                else -> ApiResult(message)
                            })
                        }
                    }
                })
        }

    /**
     * ブックマークの取得
     */
    fun getBookmarks(contentId: Long):
            i_2<List<Bookmark>, ApiResult, Unit> =
        d<List<Bookmark>, ApiResult, Unit>().apply {
            // Same enqueue-and-return pattern as deleteBookmark, but a success carries the
            // bookmark list.
            apiConfiguration.service
                .getBookmarks(contentId)
                .enqueue(object : Callback<BookmarkResponse> {
                    override fun onFailure(call: Call<BookmarkResponse>, t: Throwable) {
                        m(ApiResult(t))
                    }

                    override fun onResponse(
                        call: Call<BookmarkResponse>,
                        response: Response<BookmarkResponse>,
                    ) {
                        if (response.isSuccessful) {
                            // Unwraps BookmarkResponse.response, a Bookmarks, down to its
                            // bookmarks list, which is passed on as parsed, without filtering or
                            // sorting.
                            n(response.body()!!.response.bookmarks)
                        } else {
                            // 503 Service Temporarily Unavailable の場合を切り分ける
                            val message = response.errorMessage(apiConfiguration.errorJsonAdapter)
                            // Same status-to-result mapping as in deleteBookmark.
                            m(when (response.code()) {
                                401 -> ApiAuthResult(message)
                                403 -> ApiAuthResult(message)
                                503 -> ApiErrorResult(message)
                                UPGRADE_REQUIRED -> ApiUpgradeRequiredResult(message)
                                else -> ApiResult(message)
                            })
                        }
                    }
                })
        }

    /**
     * ブックマークの追加
     */
    fun setBookmark(contentId: Long, position: String, label: Int, date: Date, name: String):
            i_2<Long, ApiResult, Unit> =
        d<Long, ApiResult, Unit>().apply {
            // The service sends position, label, date and name as query parameters of the POST,
            // not as a form body.
            apiConfiguration.service
                .setBookmark(contentId, position, label, date, name)
                .enqueue(object : Callback<SetBookmarkResponse> {
                    override fun onFailure(call: Call<SetBookmarkResponse>, t: Throwable) {
                        m(ApiResult(t))
                    }

                    override fun onResponse(
                        call: Call<SetBookmarkResponse>,
                        response: Response<SetBookmarkResponse>,
                    ) {
                        if (response.isSuccessful) {
                            // Passes on the bookmark_id read from the response body, the id
                            // returned for the newly added bookmark.
                            n(response.body()!!.response.bookmark_id)
                        } else {
                            // 503 Service Temporarily Unavailable の場合を切り分ける
                            val message = response.errorMessage(apiConfiguration.errorJsonAdapter)
                            m(when (response.code()) {
                                401 -> ApiAuthResult(message)
                                403 -> ApiAuthResult(message)
                                503 -> ApiErrorResult(message)
                                UPGRADE_REQUIRED -> ApiUpgradeRequiredResult(message)
                                else -> ApiResult(message)
                            })
                        }
                    }
                })
        }

    /**
     * ブックマークの更新
     */
    fun updateBookmark(
        contentId: Long,
        bookmarkId: Long,
        position: String,
        label: Int,
        date: Date,
        name: String,
    ):
            i_2<Unit, ApiResult, Unit> =
        d<Unit, ApiResult, Unit>().apply {
            // Unlike setBookmark, the service sends these values as form-encoded fields of a PUT
            // to the bookmark's own path, addressed by both contentId and bookmarkId.
            apiConfiguration.service
                .updateBookmark(contentId, bookmarkId, position, label, date, name)
                .enqueue(object : Callback<UpdateBookmarkResponse> {
                    override fun onFailure(call: Call<UpdateBookmarkResponse>, t: Throwable) {
                        m(ApiResult(t))
                    }

                    override fun onResponse(
                        call: Call<UpdateBookmarkResponse>,
                        response: Response<UpdateBookmarkResponse>,
                    ) {
                        if (response.isSuccessful) {
                            // As with deletion, the update response body is ignored and only Unit
                            // is passed to n.
                            n(Unit)
                        } else {
                            // 503 Service Temporarily Unavailable の場合を切り分ける
                            val message = response.errorMessage(apiConfiguration.errorJsonAdapter)
                            // Same mapping again; a 403 here yields ApiAuthResult exactly as a 401
                            // does.
                            m(when (response.code()) {
                                401 -> ApiAuthResult(message)
                                403 -> ApiAuthResult(message)
                                503 -> ApiErrorResult(message)
                                UPGRADE_REQUIRED -> ApiUpgradeRequiredResult(message)
                                else -> ApiResult(message)
                            })
                        }
                    }
                })
        }
}
