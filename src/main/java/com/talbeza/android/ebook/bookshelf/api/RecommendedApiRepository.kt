/*
 * Fetches the contents recommended for a series through BookshelfApiService and hands them out
 * through a d object. Its callback follows the same order as the content calls: the server time is
 * saved to DrmRepository before any data is passed to n. Transport failures and HTTP error codes
 * are turned into ApiResult types for m.
 */
package com.talbeza.android.ebook.bookshelf.api

import androidx.annotation.VisibleForTesting
import app.content.NullContent
import app.error.ApiAuthResult
import app.error.ApiErrorResult
import app.error.ApiResult
import app.error.ApiUpgradeRequiredResult
import com.talbeza.android.ebook.common.api.ApiConfigurable
import com.talbeza.android.ebook.common.api.CountedApiResponse
import com.talbeza.android.ebook.common.api.UPGRADE_REQUIRED
import com.talbeza.android.ebook.common.api.errorMessage
import h6.i_2
import j6.d
import drm.DrmRepository
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@VisibleForTesting
internal class RecommendedApiRepository(
    val apiConfiguration: ApiConfigurable<out BookshelfApiService>
    , private val drmRepository: DrmRepository
){

    /**
     * Only the series id is sent; a transport failure reaches m wrapped in a new ApiResult.
     */
    fun requestRecommendedContents(seriesId: Long) : i_2<List<NullContent>, ApiResult, Unit> {
        return d<List<NullContent>, ApiResult, Unit>().also { promise ->
            apiConfiguration.service.getRecommended(seriesId = seriesId).enqueue(object : Callback<CountedApiResponse<RecommendedResponse>> {
                override fun onFailure(call: Call<CountedApiResponse<RecommendedResponse>>, t: Throwable) {
                    promise.m(ApiResult(t))
                }

                override fun onResponse(call: Call<CountedApiResponse<RecommendedResponse>>, response: Response<CountedApiResponse<RecommendedResponse>>) {
                    if (response.isSuccessful) {
                        // If reading or storing the server time throws ApiResult, that error goes
                        // to m and the early return keeps n from also being called.
                        try {
                            response.body()!!.serverTime.also { drmRepository.setServerTime(it) }
                        } catch (e: ApiResult) {
                            promise.m(e)
                            return
                        }
                        // The NullContent list from the body is passed on unchanged, with no
                        // toContent mapping.
                        promise.n(response.body()!!.response.contents)
                    } else {
                        val errorMessage = response.errorMessage(apiConfiguration.errorJsonAdapter)
                        // 401 and 403 give ApiAuthResult, 503 gives ApiErrorResult,
                        // UPGRADE_REQUIRED gives ApiUpgradeRequiredResult, and any other code
                        // gives a plain ApiResult with the parsed message.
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
}
