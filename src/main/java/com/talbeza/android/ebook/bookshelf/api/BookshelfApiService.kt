/*
 * Declares the Retrofit endpoints for the signed-in user's bookshelf: a paged content list, a
 * lookup by content ids, the recommendations for a series, and a form-encoded update of one
 * content's reading state. Each method returns an unexecuted Call, so the caller decides when and
 * how it runs.
 */
package com.talbeza.android.ebook.bookshelf.api

import androidx.annotation.VisibleForTesting
import com.talbeza.android.ebook.common.api.CountedApiResponse
import com.talbeza.android.ebook.common.api.PaginatedApiResponse
import com.talbeza.android.ebook.common.api.ServerTimeApiResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Path
import retrofit2.http.Query

@VisibleForTesting
interface BookshelfApiService {

    @GET("api/v1/me/contents")
    fun getContents(@Query("head_id") headId: Long, @Query("per_time") perTime: Int): Call<PaginatedApiResponse<ContentsResponse>>

    /**
     * Retrofit sends each id in the list as its own repeated content_id[] query parameter.
     */
    @GET("api/v1/me/contents/target")
    fun getContentsById(@Query("content_id[]") contentIds: List<Long>): Call<CountedApiResponse<ContentsResponse>>

    @GET("api/v1/me/series/{id}/recommended")
    fun getRecommended(@Path("id") seriesId: Long): Call<CountedApiResponse<RecommendedResponse>>

    /**
     * The content id goes both into the path and into the id form field. lastOpenedPosition and
     * lastReadAt are marked encoded, so Retrofit sends them unchanged and the caller must
     * URL-encode them first.
     */
    @FormUrlEncoded
    @PATCH("api/v1/me/content/{id}/reading_state")
    fun patchContent(@Path("id") contentId: Long,
                     @Field("id") contentIdQuery: Long,
                     @Field("reading_progress_status") readingProgressStatus: Int,
                     @Field("last_opened_position", encoded = true) lastOpenedPosition: String,
                     @Field("last_read_at", encoded = true) lastReadAt: String,
                     @Field("cheer_times") cheerTimes: Int): Call<ServerTimeApiResponse>
}
