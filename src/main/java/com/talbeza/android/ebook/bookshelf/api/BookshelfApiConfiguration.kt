/*
 * Builds the bookshelf API objects lazily, each from the one before: moshi comes from
 * configureMoshiBuilder with KotlinJsonFactory added last, retrofit is built around that moshi by
 * configureRetrofitBuilder, and service and errorJsonAdapter are made from those. The open
 * instance builder methods only delegate to the companion functions, so a subclass can override
 * them to change a builder while the shared setup stays reusable. One configuration is kept in the
 * writable companion field, created on the first getInstance call when nothing was assigned
 * before.
 */
package com.talbeza.android.ebook.bookshelf.api

import app.api.KotlinJsonFactory
import androidx.annotation.VisibleForTesting
import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.common.api.ApiConfigurable
import com.talbeza.android.ebook.common.api.ApiConfigurationCommon
import com.talbeza.android.ebook.common.api.ErrorResponse
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import java.util.Date
import kotlin.jvm.JvmField
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@VisibleForTesting
open class BookshelfApiConfiguration(val common: ApiConfigurationCommon) : ApiConfigurable<BookshelfApiService> {

    companion object {
        @JvmField
        var instance: BookshelfApiConfiguration? = null

        /**
         * Creates a configuration from ApiConfigurationCommon.instance only while the field is
         * null, so a value assigned to instance beforehand is kept and returned.
         */
        internal fun getInstance(): BookshelfApiConfiguration{
            if (instance == null) {
                instance = BookshelfApiConfiguration(ApiConfigurationCommon.instance)
            }
            return instance as BookshelfApiConfiguration
        }

        fun configureMoshiBuilder(builder: Moshi.Builder): Moshi.Builder {
            // Dates travel as RFC 3339 strings, and nullSafe maps JSON null to null before the
            // adapter sees it.
            builder.add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
            builder.add(ReadingProgressStatus::class.java, ReadingProgressStatusAdapter().nullSafe())
            // This adapter is added without nullSafe because ContentFormatAdapter turns null into
            // the default format itself.
            builder.add(ContentFormat::class.java, ContentFormatAdapter())
            return builder
        }

        fun configureRetrofitBuilder(builder: Retrofit.Builder, common: ApiConfigurationCommon, moshi: Moshi): Retrofit.Builder {
            return builder
                    .baseUrl(common.baseUrl)
                    .client(common.okHttpClient)
                    .addConverterFactory(MoshiConverterFactory.create(moshi))
        }
    }

    override val moshi: Moshi by lazy {
        // addLast puts KotlinJsonFactory after the adapters registered above, so those adapters
        // take precedence for their types.
        configureMoshiBuilder(Moshi.Builder()).addLast(KotlinJsonFactory).build()
    }

    override val retrofit: Retrofit by lazy {
        // The call reads moshi through configureRetrofitBuilder, which forces moshi to be built
        // first.
        configureRetrofitBuilder(Retrofit.Builder()).build()
    }

    override val service: BookshelfApiService by lazy {
        retrofit.create(BookshelfApiService::class.java)
    }

    override val errorJsonAdapter: JsonAdapter<ErrorResponse> by lazy {
        moshi.adapter(ErrorResponse::class.java)
    }

    open fun configureMoshiBuilder(builder: Moshi.Builder): Moshi.Builder {
        return Companion.configureMoshiBuilder(builder)
    }

    open fun configureRetrofitBuilder(builder: Retrofit.Builder): Retrofit.Builder {
        return Companion.configureRetrofitBuilder(builder, common, moshi)
    }
}
