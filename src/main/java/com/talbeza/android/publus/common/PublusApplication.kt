/*
 * Runs setUp once per process from Application.onCreate, before any activity starts, so every
 * entry point finds the global API configuration, cookie manager, session settings and version
 * checker already set. setUp first reads the server URL, version code, client id, language and
 * font URLs. It then fills the singletons in order: cookies first, because both API configurations
 * take the cookie manager, then the session values, then the version check. The version check's
 * listener opens update screens from the application context.
 */
package com.talbeza.android.publus.common

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import app.api.ApiConfig
import app.bookshelf.series.AppFiles
import app.device.DeviceInfo
import app.error.EbookCookieManager
import app.error.EbookDeviceInfo
import app.error.SessionCookie
import app.error.SessionInitializer
import app.util.ActivityCounter
import com.talbeza.android.ebook.common.api.ApiConfigurationCommon
import java.net.URL
import java.util.Calendar
import java.util.Locale
import jp.omni7.sevennet_br.R
import version.VersionChecker

/**
 * Sets the app up when its process starts, whichever entry point started it.
 */
class PublusApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        setUp(this)
        // From here on, ActivityCounter receives every activity lifecycle event in the process.
        registerActivityLifecycleCallbacks(ActivityCounter)
    }

    /**
     * Starts VersionUpAlertActivity when a response names a newer version: forced on 426,
     * recommended otherwise.
     */
    private class UpdatePrompt(private val context: Context) : VersionChecker.VersionCheckListener {
        /**
         * A finished load needs no prompt. Only warnings and errors start a screen.
         */
        override fun onLoaded(loaded: Boolean) {
        }

        override fun onWarning(httpResponseCode: Int, message: String?) {
            // FLAG_ACTIVITY_NEW_TASK is required because this context is the Application, not an
            // activity.
            context.startActivity(AppFiles.createRecommendedUpdateIntent(httpResponseCode, context, message)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        override fun onError(httpResponseCode: Int, message: String?) {
            context.startActivity(AppFiles.createForcedUpdateIntent(httpResponseCode, context, message)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    companion object {
        /**
         * The API clients, cookies, session and version check. The server is AppURLs.serverUrl; the
         * common key is the system property "common_key", else R.string.common_key.
         */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun setUp(context: Context) {
            // Everything set here lives as long as the process, so only the application context is
            // kept.
            val app = context.applicationContext
            val server = AppURLs.serverUrl(app)
            val apiRoot = AppURLs.API.ROOT.getURL(app).toString()
            // versionCode is deprecated but still read. It feeds the cookie, both API
            // configurations and VersionChecker.
            val versionCode = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
            val clientId = app.getString(R.string.api_client_id)
            val lang = Locale.getDefault().language
            // Each font file name is paired with its URL, resolved against the server URL. A
            // trailing slash on the server path decides whether fonts/ lands under its last
            // segment or replaces it.
            val fontUrls = app.resources.getStringArray(R.array.font_file_names).map { it to URL(server, "fonts/$it") }

            EbookCookieManager.initialized = true
            val cookieManager = EbookCookieManager.getInstance()
            // The session cookie expires one year after process start.
            val expires = Calendar.getInstance().apply { add(Calendar.YEAR, 1) }.time
            cookieManager.config = SessionCookie(server.toURI(), EbookDeviceInfo(clientId, clientVersion = versionCode,
                    clientLang = lang, deviceID = DeviceInfo.getDeviceId(app), osVersion = Build.VERSION.RELEASE,
                    deviceInfo = Build.MODEL), expires)

            ApiConfigurationCommon.configure(apiRoot, clientId, lang, versionCode.toString(), Build.VERSION.RELEASE,
                    Build.MODEL, cookieManager, fontUrls)
            // A second configuration takes the same values, with the font pairs put into an
            // ArrayList.
            ApiConfig.instance = ApiConfig(apiRoot, clientId, lang, versionCode.toString(), Build.VERSION.RELEASE,
                    Build.MODEL, cookieManager, ArrayList(fontUrls))

            SessionInitializer.serverUrl = server
            // A system property wins over the resource. Kotlin's toByteArray encodes the key as
            // UTF-8.
            SessionInitializer.commonKey = (System.getProperty("common_key") ?: app.getString(R.string.common_key)).toByteArray()
            // Set last, after serverUrl and commonKey are in place.
            SessionInitializer.isConfigured = true

            VersionChecker.versionCode = versionCode
            // The listener holds the application context, so it can still start screens after
            // activities close.
            VersionChecker.listener = UpdatePrompt(app)
        }
    }
}
