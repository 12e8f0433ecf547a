/*
 * Builds the network objects lazily from an ApiConfig. The logout service is created from one
 * shared Retrofit instance on first access, and the ErrorResponse adapter comes from a Moshi built
 * with KotlinJsonFactory added last. The static instance stays null until something assigns it.
 */
package app.api

import com.talbeza.android.ebook.common.api.ErrorResponse
import com.talbeza.android.publus.login.api.LogoutApiService
import retrofit2.Retrofit
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

class ApiServices(private val common: ApiConfig) {

    private val retrofit: Lazy<Retrofit> = lazy {
        Retrofit.Builder()
                .baseUrl(common.baseUrl)
                .client(common.okHttpClientLazy.value)
                .build()
    }

    val logoutApi: Lazy<LogoutApiService> = lazy {
        retrofit.value.create(LogoutApiService::class.java)
    }

    private val moshi: Lazy<Moshi> = lazy {
        Moshi.Builder().addLast(KotlinJsonFactory).build()
    }

    val errorAdapter: Lazy<JsonAdapter<ErrorResponse>> = lazy {
        moshi.value.adapter(ErrorResponse::class.java)
    }

    companion object {
        @JvmField
        var instance: ApiServices? = null
    }
}
