/*
 * Builds the JSON networking stack for one configuration as a chain of lazies. The Moshi instance
 * feeds Retrofit's converter, Retrofit creates the GetContentIdApiService, and the error adapter
 * comes from the same Moshi. Nothing is built until a property is first read, and reading service
 * forces moshi and then retrofit into existence in that order.
 */
package app.api

import androidx.annotation.VisibleForTesting
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.common.api.ApiConfigurable
import com.talbeza.android.ebook.common.api.ApiConfigurationCommon
import com.talbeza.android.ebook.common.api.ErrorResponse
import com.talbeza.android.publus.login.api.GetContentIdApiService
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Rfc3339DateJsonAdapter
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.Date

@VisibleForTesting
class ApiClient(private val config: ApiConfigurationCommon) : ApiConfigurable<GetContentIdApiService> {

    /**
     * Date and ContentType adapters are registered ahead of KotlinJsonFactory, which addLast
     * places behind them, so they win for those types. nullSafe lets a JSON null decode to null
     * without reaching the adapter.
     */
    private val moshiLazy: Lazy<Moshi> = lazy {
        val builder = Moshi.Builder()
        builder.add(Date::class.java, Rfc3339DateJsonAdapter())
        builder.add(ContentType::class.java, GetContentTypeAdapter().nullSafe())
        builder.addLast(KotlinJsonFactory).build()
    }
    override val moshi: Moshi by moshiLazy

    private val retrofitLazy = lazy {
        Retrofit.Builder()
            .baseUrl(config.baseUrl)
            .client(config.okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }
    override val retrofit: Retrofit by retrofitLazy

    private val serviceLazy = lazy {
        retrofit.create(GetContentIdApiService::class.java)
    }
    override val service: GetContentIdApiService by serviceLazy

    private val errorJsonAdapterLazy: Lazy<JsonAdapter<ErrorResponse>> = lazy {
        moshi.adapter(ErrorResponse::class.java)
    }
    override val errorJsonAdapter by errorJsonAdapterLazy

    companion object {
        // Java interop
        @JvmField var instance: ApiClient? = null
    }
}
