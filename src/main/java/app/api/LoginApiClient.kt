/*
 * Lazily builds a Retrofit stack with an XML converter for LoginApiService. It shares ApiConfig's
 * OkHttpClient, so it gets the same headers, cookies and timeouts. Error bodies are read through a
 * separate Moshi JSON adapter.
 */
package app.api

import androidx.annotation.VisibleForTesting
import com.talbeza.android.ebook.common.api.ErrorResponse
import com.talbeza.android.publus.login.api.LoginApiService
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import retrofit2.Retrofit
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

@VisibleForTesting
class LoginApiClient(val config: ApiConfig) {

    companion object {
        @JvmField
        var instance: LoginApiClient? = null
    }

    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(config.baseUrl)
            .client(config.okHttpClientLazy.value)
            .addConverterFactory(SimpleXmlConverterFactory.create())
            .build()
    }

    val service: LoginApiService by lazy {
        retrofit.create(LoginApiService::class.java)
    }

    /**
     * MoshiProvider is itself the initializer function, so a new Moshi is built on the first use
     * of errorJsonAdapter.
     */
    private val moshi: Lazy<Moshi> = lazy(MoshiProvider)

    private val errorJsonAdapterLazy = lazy {
        moshi.value.adapter(ErrorResponse::class.java)
    }
    val errorJsonAdapter: JsonAdapter<ErrorResponse> by errorJsonAdapterLazy
}
