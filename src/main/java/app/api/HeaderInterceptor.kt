/*
 * Stamps every outgoing OkHttp request with client identity headers taken from ApiConfig, then
 * passes it down the chain.
 */
package app.api

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class HeaderInterceptor(private val config: ApiConfig) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()

        // addHeader appends, so a same-named header already on the request stays alongside these.
        // The OS header is fixed to android.
        val requestBuilder: Request.Builder = originalRequest.newBuilder()
            .addHeader("X-Client-Id", config.clientId)
            .addHeader("X-Client-OS", "android")
            .addHeader("X-Client-Version", config.appVersion)
            .addHeader("X-Client-Lang", config.lang)
            .addHeader("X-Client-OS-Version", config.osVersion)
            .addHeader("X-Client-Device", config.deviceInfo)

        return chain.proceed(requestBuilder.build())
    }
}
