/*
 * Builds and caches the Moshi, Retrofit, service and error-adapter objects for the bookmark API
 * from shared common settings. Each property is lazy: the first access to service creates
 * retrofit, which in turn creates moshi. The instance builder methods delegate to the companion's
 * static versions and are open, so a subclass can change either step. The companion keeps one
 * lazily created instance bound to ApiConfigurationCommon.instance.
 */
package com.talbeza.android.ebook.content.api

import app.api.KotlinJsonFactory
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.common.api.ApiConfigurable
import com.talbeza.android.ebook.common.api.ApiConfigurationCommon
import com.talbeza.android.ebook.common.api.ErrorResponse
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.Date

internal open class BookmarkApiConfiguration(
        val common: ApiConfigurationCommon
) : ApiConfigurable<BookmarkApiService> {
    companion object {
        @JvmField
        var instance: BookmarkApiConfiguration? = null

        /**
         * Registers RFC 3339 date parsing and null-tolerant adapters for ContentType and
         * ContentFileFormat. The resulting Moshi serves both request bodies and error bodies.
         */
        fun configureMoshiBuilder(builder: Moshi.Builder): Moshi.Builder {
            builder.add(Date::class.java, Rfc3339DateJsonAdapter())
            builder.add(
                    ContentType::class.java,
                    ContentTypeAdapter().nullSafe()
            )
            builder.add(
                    ContentFileFormat::class.java,
                    ContentFileFormatTypeAdapter().nullSafe()
            )
            return builder
        }

        fun configureRetrofitBuilder(
                builder: Retrofit.Builder,
                common: ApiConfigurationCommon,
                moshi: Moshi
        ): Retrofit.Builder {
            builder.baseUrl(common.baseUrl)
            builder.client(common.okHttpClient)
            builder.addConverterFactory(MoshiConverterFactory.create(moshi))
            return builder
        }

        /**
         * Builds the shared instance on the first call. A value assigned to instance beforehand is
         * returned as is.
         */
        fun getInstance(): BookmarkApiConfiguration {
            if (instance == null) {
                instance = BookmarkApiConfiguration(
                        ApiConfigurationCommon.instance
                )
            }
            return instance as BookmarkApiConfiguration
        }
    }

    open fun configureMoshiBuilder(builder: Moshi.Builder): Moshi.Builder {
        return Companion.configureMoshiBuilder(builder)
    }

    open fun configureRetrofitBuilder(builder: Retrofit.Builder): Retrofit.Builder {
        return Companion.configureRetrofitBuilder(builder, common, moshi)
    }

    override val moshi: Moshi by lazy {
        // addLast puts KotlinJsonFactory after the registered adapters, so the date and type
        // adapters take precedence over it.
        configureMoshiBuilder(Moshi.Builder()).addLast(KotlinJsonFactory).build()
    }

    override val retrofit: Retrofit by lazy {
        configureRetrofitBuilder(Retrofit.Builder())
                .build()
    }

    override val service: BookmarkApiService by lazy {
        retrofit.create(BookmarkApiService::class.java)
    }

    override val errorJsonAdapter: JsonAdapter<ErrorResponse> by lazy {
        moshi.adapter(ErrorResponse::class.java)
    }
}
