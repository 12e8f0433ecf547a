/*
 * Wraps the bookshelf REST calls behind ContentApiRepository, so callers get a d object instead of
 * Retrofit callbacks. Each method builds one d, enqueues its call and settles it from the
 * callback. On success the response's server time goes to DrmRepository first, and only then is
 * the payload passed to n. Transport failures and non-2xx replies become ApiResult types passed to
 * m. The shared apiConfiguration supplies the service and the adapter that reads error bodies, and
 * a private GMT formatter builds the timestamp sent on update.
 */
package com.talbeza.android.ebook.bookshelf.api

import androidx.annotation.VisibleForTesting
import app.content.Content
import app.error.ApiAuthResult
import app.error.ApiErrorResult
import app.error.ApiResult
import app.error.ApiUpgradeRequiredResult
import app.paging.PaginatedEntities
import app.repository.ContentApiRepository
import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.common.api.ApiConfigurable
import com.talbeza.android.ebook.common.api.CountedApiResponse
import com.talbeza.android.ebook.common.api.PaginatedApiResponse
import com.talbeza.android.ebook.common.api.ServerTimeApiResponse
import com.talbeza.android.ebook.common.api.UPGRADE_REQUIRED
import com.talbeza.android.ebook.common.api.errorMessage
import h6.i_2
import j6.d
import drm.DrmRepository
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

@VisibleForTesting
class OriginalContentApiRepository(
    private val apiConfiguration: ApiConfigurable<out BookshelfApiService>
    , private val drmRepository: DrmRepository
) : ContentApiRepository {

    /**
     * Requests perTime contents starting at headId; the value given to n pairs the page with the
     * server time from the same response.
     */
    override fun paginate(headId: Long, perTime: Int): i_2<Pair<PaginatedEntities<Content>, Date>, ApiResult, Unit> {
        return d<Pair<PaginatedEntities<Content>, Date>, ApiResult, Unit>().also { promise ->
            apiConfiguration.service.getContents(headId = headId, perTime = perTime).enqueue(object : Callback<PaginatedApiResponse<ContentsResponse>> {
                override fun onFailure(call: Call<PaginatedApiResponse<ContentsResponse>>, t: Throwable) {
                    promise.m(ApiResult(t))
                }

                override fun onResponse(call: Call<PaginatedApiResponse<ContentsResponse>>, response: Response<PaginatedApiResponse<ContentsResponse>>) {
                    if (response.isSuccessful) {
                        // Reading or storing serverTime may throw ApiResult; that error goes to m,
                        // and the return keeps n from also being called for this response.
                        val serverTime: Date = try {
                            response.body()!!.serverTime.also { drmRepository.setServerTime(it) }
                        } catch (e: ApiResult) {
                            promise.m(e)
                            return
                        }
                        val data = response.body()!!
                        // Entries are mapped with toContent, while count and nextHeadId are copied
                        // as they are; e.g. a body with 20 contents, count 135 and nextHeadId 9
                        // yields a 20-item page that reports 135 and 9.
                        promise.n(PaginatedEntities(data.response.contents.map { it.toContent() }, data.count, data.pagination.nextHeadId) to serverTime)
                    } else {
                        val errorMessage = response.errorMessage(apiConfiguration.errorJsonAdapter)
                        // 401 and 403 both map to ApiAuthResult, 503 to ApiErrorResult,
                        // UPGRADE_REQUIRED to ApiUpgradeRequiredResult, and any other code to a
                        // plain ApiResult, each carrying the parsed message; the same table is
                        // repeated in every method.
                        promise.m(when (response.code()) {
                            401 -> ApiAuthResult(errorMessage)
                            403 -> ApiAuthResult(errorMessage)
                            503 -> ApiErrorResult(errorMessage)
                            UPGRADE_REQUIRED -> ApiUpgradeRequiredResult(errorMessage)
                            else -> ApiResult(errorMessage)
                        })
                    }
                }
            })
        }
    }

    /**
     * Unlike paginate, the server time is stored but not returned; only the mapped list reaches n.
     */
    override fun requestByContentIds(contentIds: List<Long>): i_2<List<Content>, ApiResult, Unit> {
        return d<List<Content>, ApiResult, Unit>().also { promise ->
            apiConfiguration.service.getContentsById(contentIds).enqueue(object : Callback<CountedApiResponse<ContentsResponse>> {
                override fun onFailure(call: Call<CountedApiResponse<ContentsResponse>>, t: Throwable) {
                    promise.m(ApiResult(t))
                }

                override fun onResponse(call: Call<CountedApiResponse<ContentsResponse>>, response: Response<CountedApiResponse<ContentsResponse>>) {
                    if (response.isSuccessful) {
                        try {
                            response.body()!!.serverTime.also { drmRepository.setServerTime(it) }
                        } catch (e: ApiResult) {
                            promise.m(e)
                            return
                        }
                        promise.n(response.body()!!.response.contents.map { it.toContent() })
                    } else {
                        val errorMessage = response.errorMessage(apiConfiguration.errorJsonAdapter)
                        promise.m(when (response.code()) {
                            401 -> ApiAuthResult(errorMessage)
                            403 -> ApiAuthResult(errorMessage)
                            503 -> ApiErrorResult(errorMessage)
                            UPGRADE_REQUIRED -> ApiUpgradeRequiredResult(errorMessage)
                            else -> ApiResult(errorMessage)
                        })
                    }
                }
            })
        }
    }

    /**
     * Null fields are filled before sending: status becomes UNREAD, position an empty string, and
     * the last-read time the current moment.
     */
    override fun updateContent(content: Content): i_2<Content, ApiResult, Unit> {
        return d<Content, ApiResult, Unit>().also { promise ->
            apiConfiguration.service.patchContent(
                contentId = content.id
                , contentIdQuery = content.id
                , readingProgressStatus = (content.readingProgressStatus ?: ReadingProgressStatus.UNREAD).rawValue
                , lastOpenedPosition = content.lastOpenedPosition ?: ""
                , lastReadAt = (content.lastReadAt ?: Date()).format()
                , cheerTimes = content.cheerTimes
            ).enqueue(object : Callback<ServerTimeApiResponse> {
                override fun onFailure(call: Call<ServerTimeApiResponse>, t: Throwable) {
                    // An ApiResult is passed on unchanged and any other Throwable is wrapped, so m
                    // always gets an ApiResult.
                    promise.m(if (t is ApiResult) t else ApiResult(t))
                }

                override fun onResponse(call: Call<ServerTimeApiResponse>, response: Response<ServerTimeApiResponse>) {
                    if (response.isSuccessful) {
                        try {
                            response.body()!!.serverTime.also { drmRepository.setServerTime(it) }
                        } catch (e: ApiResult) {
                            promise.m(e)
                            return
                        }
                        // Hands back the content that was passed in, not a server copy, so the
                        // defaults filled in above are not applied to it.
                        promise.n(content)
                    } else {
                        val errorMessage = response.errorMessage(apiConfiguration.errorJsonAdapter)
                        promise.m(when (response.code()) {
                            401 -> ApiAuthResult(errorMessage)
                            403 -> ApiAuthResult(errorMessage)
                            503 -> ApiErrorResult(errorMessage)
                            UPGRADE_REQUIRED -> ApiUpgradeRequiredResult(errorMessage)
                            else -> ApiResult(errorMessage)
                        })
                    }
                }
            })
        }
    }

    private val GMT_ID = "GMT"
    /**
     * Fixing the zone to GMT makes the timestamp independent of the device's zone.
     */
    private val TIMEZONE_Z = TimeZone.getTimeZone(GMT_ID)!!

    /**
     * Builds the UTC string field by field; e.g. the instant at epoch millisecond 0 gives
     * 1970-01-01T00:00:00.000Z.
     */
    private fun Date.format(): String {
        val calendar = GregorianCalendar(TIMEZONE_Z, Locale.US).apply { time = this@format }
        // The pattern is only measured: its length, 24, equals the output's length, so the builder
        // never has to grow.
        val capacity = "yyyy-MM-ddThh:mm:ss.SSSZ".length
        return StringBuilder(capacity).apply {
            padInt(calendar[Calendar.YEAR], 4)
            append('-')
            // Calendar months start at 0, hence the +1: January prints as 01.
            padInt(calendar[Calendar.MONTH] + 1, 2)
            append('-')
            padInt(calendar[Calendar.DAY_OF_MONTH], 2)
            append('T')
            // HOUR_OF_DAY runs 0 to 23, so 3 pm prints as 15.
            padInt(calendar[Calendar.HOUR_OF_DAY], 2)
            append(':')
            padInt(calendar[Calendar.MINUTE], 2)
            append(':')
            padInt(calendar[Calendar.SECOND], 2)
            append('.')
            padInt(calendar[Calendar.MILLISECOND], 3)
            append('Z')
        }.toString()
    }

    /* Appends value left-padded with zeros to the given length */
    private fun StringBuilder.padInt(value: Int, length: Int) {
        val strValue = value.toString()
        // A value as long as or longer than length gives repeat a zero or negative count and adds
        // nothing: 7 with length 2 gives 07, but 12345 with length 4 stays 12345.
        repeat(length - strValue.length) { append('0') }
        append(strValue)
    }

}
