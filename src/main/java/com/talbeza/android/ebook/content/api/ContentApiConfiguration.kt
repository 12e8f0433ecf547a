/*
 * Builds and caches the Moshi, Retrofit, service and error adapter used for content API access,
 * each created lazily on first read. The retrofit value reads moshi, and service and
 * errorJsonAdapter in turn rest on retrofit and moshi. The companion keeps a shared instance and
 * the static builder setup. The open instance methods delegate to that setup, so a subclass can
 * replace either step before the lazy values are first touched.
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
import java.util.Date
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Contentにアクセスする（した）実装クラスの初期化処理をまとめるためのクラス
 */
internal open class ContentApiConfiguration(val common: ApiConfigurationCommon): ApiConfigurable<ContentApiService> {

    companion object {
        @JvmField
        var instance: ContentApiConfiguration? = null

        /**
         * Creates the shared instance from ApiConfigurationCommon.instance only while instance is
         * null; if instance was assigned beforehand, that object is returned instead.
         */
        internal fun getInstance(): ContentApiConfiguration {
            if (instance == null) {
                instance = ContentApiConfiguration(ApiConfigurationCommon.instance)
            }
            return instance as ContentApiConfiguration
        }

        /**
         * moshiのBuilderに共通の設定を行う関数
         */
        fun configureMoshiBuilder(builder: Moshi.Builder): Moshi.Builder {
            // The ContentType and ContentFileFormat adapters are wrapped in nullSafe, so a JSON
            // null becomes null without reaching the adapter.
            return builder
                .add(Date::class.java, Rfc3339DateJsonAdapter())
                .add(ContentType::class.java, ContentTypeAdapter().nullSafe())
                .add(ContentFileFormat::class.java, ContentFileFormatTypeAdapter().nullSafe())
        }

        /**
         * retrofitのBuilderに共通の設定を行う関数
         */
        fun configureRetrofitBuilder(
            builder: Retrofit.Builder,
            common: ApiConfigurationCommon,
            moshi: Moshi,
        ): Retrofit.Builder {
            return builder
                .baseUrl(common.baseUrl)
                .client(common.okHttpClient)
                .addConverterFactory(
                    MoshiConverterFactory.create(moshi)
                )
        }
    }

    /** moshiのBuilderを設定する。サブクラスで差し替えられる */
    open fun configureMoshiBuilder(builder: Moshi.Builder): Moshi.Builder =
        Companion.configureMoshiBuilder(builder)

    /** retrofitのBuilderを設定する。サブクラスで差し替えられる */
    open fun configureRetrofitBuilder(builder: Retrofit.Builder): Retrofit.Builder =
        Companion.configureRetrofitBuilder(builder, common, moshi)

    /** APIにアクセスする際に使用するJSONフォーマッターの初期化処理 */
    override val moshi: Moshi by lazy {
        // addLast places KotlinJsonFactory after the adapters registered above, so those adapters
        // win for Date, ContentType and ContentFileFormat.
        configureMoshiBuilder(Moshi.Builder()).addLast(KotlinJsonFactory)
            .build()
    }

    /** retrofitの初期化 */
    override val retrofit: Retrofit by lazy {
        // Calls the open overload, so a subclass override applies. Reading retrofit also forces
        // moshi to be built, since the companion setup passes it to the converter.
        configureRetrofitBuilder(
            Retrofit.Builder(),
        )
            .build()
    }

    /** ServiceはretrofitにユニークなオブジェクトとしてAPIアクセスをするインターフェイスである */
    override val service: ContentApiService by lazy {
        // Because of lazy, one service proxy is created per configuration object and reused on
        // every access.
        retrofit.create(ContentApiService::class.java)
    }

    /**
     * Parses error bodies with the same moshi, so the custom Date and enum adapters also apply to
     * ErrorResponse.
     */
    override val errorJsonAdapter: JsonAdapter<ErrorResponse> by lazy {
        moshi.adapter(ErrorResponse::class.java)
    }
}
