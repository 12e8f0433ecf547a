/*
 * Holds client identity settings and builds two OkHttp clients from them: a general API client and
 * a lighter file client. configure must run before instance is read. On the API client, each
 * request first gets the X-Client headers. Each response then passes back through the 426 check
 * and then the success check, and both checks parse the body as a VersionResponse and report to
 * VersionChecker.listener.
 */
package com.talbeza.android.ebook.common.api

import app.api.KotlinJsonFactory
import config.BuildConfig

import java.net.CookieHandler
import java.net.URL
import java.util.concurrent.TimeUnit

import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

import version.VersionChecker

class ApiConfigurationCommon(
    val baseUrl: String,
    val clientId: String,
    val lang: String,
    val appVersion: String,
    val osVersion: String,
    val deviceInfo: String,
    val cookieHandler: CookieHandler,
    val fontUrls: List<Pair<String, URL>>? = null,
) {

    companion object {
        /**
         * Reading this before configure throws UninitializedPropertyAccessException. Each
         * configure call replaces it, and the new object builds its own clients lazily on first
         * use.
         */
        lateinit var instance: ApiConfigurationCommon

        @JvmStatic
        @JvmOverloads
        fun configure(
            baseUrl: String,
            clientId: String,
            lang: String,
            appVersion: String,
            osVersion: String,
            deviceInfo: String,
            cookieHandler: CookieHandler,
            fontUrls: List<Pair<String, URL>>? = null,
        ) {
            instance = ApiConfigurationCommon(
                baseUrl,
                clientId,
                lang,
                appVersion,
                osVersion,
                deviceInfo,
                cookieHandler,
                fontUrls,
            )
        }
    }

    /**
     * Used here only for the version adapter, which is built when the object is constructed, while
     * the clients wait for first access.
     */
    private val moshi: Moshi = Moshi.Builder().addLast(KotlinJsonFactory).build()

    private val versionCodeJsonAdapter: JsonAdapter<VersionResponse> = moshi.adapter(VersionResponse::class.java)

    val okHttpClient by lazy {

        // Connect, read and write each time out after 60 seconds.
        val builder = OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder()
                            .addHeader("X-Client-Id", clientId)
                            .addHeader("X-Client-OS", "android")
                            .addHeader("X-Client-Version", appVersion)
                            .addHeader("X-Client-Lang", lang)
                            .addHeader("X-Client-OS-Version", osVersion)
                            .addHeader("X-Client-Device", deviceInfo)
                            .build())
                }
                .addInterceptor { chain ->
                    var response = chain.proceed(chain.request())
                    // isSuccessful covers codes 200 to 299, so a 426 never reaches this branch and
                    // the two version checks never fire for the same response.
                    if (response.isSuccessful) {
                        // string() consumes the body, so the text is kept to rebuild it below. A
                        // parse exception is caught and yields null.
                        val versionResponse = response.body()?.string()
                        val read = try {
                            versionCodeJsonAdapter.fromJson(versionResponse)
                        } catch (e: Exception) {
                            null
                        }
                        // Example: a newer latestVersionCode triggers onWarning with the install
                        // URL, while a missing or not newer code, or unreadable JSON, triggers
                        // onLoaded(false).
                        if (read != null && read.latestVersionCode != null && VersionChecker.isVersionNewer(read.latestVersionCode)) {
                            VersionChecker.listener?.onWarning(read.latestVersionCode, read.installUrl)
                        } else {
                            VersionChecker.listener?.onLoaded(false)
                        }

                        // 読み取り済みのボディを詰め直す
                        response = response.newBuilder().body(ResponseBody.create(response.body()?.contentType(), versionResponse)).build()
                    }
                    response
                }
                .addInterceptor { chain ->
                    var response = chain.proceed(chain.request())
                    // An upgrade-required response is parsed the same way, but a newer version
                    // reports onError and anything else reports onLoaded(true). The body is again
                    // rebuilt from the text that was read.
                    if (response.code() == 426) {

                        val versionResponse = response.body()?.string()
                        val read = versionCodeJsonAdapter.fromJson(versionResponse)!!

                        if (read.latestVersionCode != null && VersionChecker.isVersionNewer(read.latestVersionCode)) {
                            VersionChecker.listener?.onError(read.latestVersionCode, read.installUrl)
                        } else {
                            VersionChecker.listener?.onLoaded(true)
                        }

                        response = response.newBuilder().body(ResponseBody.create(response.body()?.contentType(), versionResponse)).build()
                    }

                    response
                }

        // デバッグビルドの場合のみロギング追加
        if (BuildConfig.DEBUG) {
            // Added after the version interceptors, so this logger sits nearest the network and
            // logs full bodies, including the added headers.
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            builder.addInterceptor(logging)
        }

        // The cookie jar bridges OkHttp to the CookieHandler, and both clients use this same
        // handler, so they share one cookie store.
        builder
                .cookieJar(JavaNetCookieJar(cookieHandler))
                .build()
    }

    /**
     * Unlike okHttpClient, this client sends only four of the six X-Client headers, runs no
     * version checks and logs only headers in debug builds.
     */
    internal val fileOkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder()
                            .addHeader("X-Client-Id", clientId)
                            .addHeader("X-Client-OS", "android")
                            .addHeader("X-Client-Version", appVersion)
                            .addHeader("X-Client-Lang", lang)
                            .build())
                }

        // デバッグビルドの場合のみロギング追加
        if (BuildConfig.DEBUG) {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.HEADERS
            builder.addInterceptor(logging)
        }

        builder
                .cookieJar(JavaNetCookieJar(cookieHandler))
                .build()
    }
}
