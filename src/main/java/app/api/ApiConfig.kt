/*
 * Holds the client identity values and cookie handler used for API calls, and lazily builds one
 * shared OkHttpClient from them.
 */
package app.api

import app.error.EbookCookieManager
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import java.net.URL
import java.util.concurrent.TimeUnit

class ApiConfig(
    val baseUrl: String,
    val clientId: String,
    val lang: String,
    val appVersion: String,
    val osVersion: String,
    val deviceInfo: String,
    val cookieHandler: EbookCookieManager,
    val urlMappings: ArrayList<Pair<String, URL>>?,
) {

    /**
     * Built once on first access. HeaderInterceptor reads this object's fields on every request,
     * and cookies pass through JavaNetCookieJar to cookieHandler.
     */
    val okHttpClientLazy: Lazy<OkHttpClient> = lazy {
        return@lazy OkHttpClient.Builder()
            .connectTimeout(60L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(60L, TimeUnit.SECONDS)
            .addInterceptor(HeaderInterceptor(this))
            .cookieJar(JavaNetCookieJar(cookieHandler))
            .build()
    }

    companion object {
        // Java interop
        @JvmField
        var instance: ApiConfig? = null
    }
}
