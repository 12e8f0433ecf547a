/*
 * Retrofit DELETE call for logout; the leading slash resolves the path from the host root.
 */
package com.talbeza.android.publus.login.api

import androidx.annotation.VisibleForTesting
import retrofit2.Call
import retrofit2.http.DELETE

@VisibleForTesting
interface LogoutApiService {

    @DELETE("/accounts/omni7sessions/logout")
    fun logout(): Call<Void>
}
