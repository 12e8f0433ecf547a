/*
 * Retrofit declaration of a form-encoded POST that sends the assertion code as its only field and
 * returns a deferred call.
 */
package com.talbeza.android.publus.login.api

import androidx.annotation.VisibleForTesting
import app.api.AssertionResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

@VisibleForTesting
interface LoginApiService {

    @FormUrlEncoded
    @POST("check_assertion")
    fun checkAssertion(@Field("assertionCode") assertionCode: String): Call<AssertionResponse>
}
