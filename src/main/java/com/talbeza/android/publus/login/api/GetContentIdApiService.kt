/*
 * Retrofit declaration of a GET request that puts the given content ID into the URL path and
 * returns a deferred call.
 */
package com.talbeza.android.publus.login.api

import androidx.annotation.VisibleForTesting
import app.api.GetContentIdResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

@VisibleForTesting
interface GetContentIdApiService {

    @GET("api/v1/me/content/content_id/{content_id}")
    fun getContentId(@Path("content_id") contentId: String): Call<GetContentIdResponse>
}
