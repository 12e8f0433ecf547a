/*
 * Builds the app's URLs from string resources. API and WebView entries resolve a path against
 * serverUrl, while CustomTabs assembles protocol, domain and path from resources without using
 * serverUrl.
 */
package com.talbeza.android.publus.common

import android.content.Context
import java.net.MalformedURLException
import java.net.URL

import jp.omni7.sevennet_br.R

open class AppURLs {
    companion object {
        /**
         * The server: the system property "server_url" where runs and tests set it (it may carry a
         * port), else R.string.server_url.
         */
        @JvmStatic
        fun serverUrl(context: Context): URL = URL(System.getProperty("server_url") ?: context.getString(R.string.server_url))
    }

    enum class FONT{
        FONT;

        companion object
    }
    enum class API {
        ROOT;
        @Throws(MalformedURLException::class)
        fun getURL(context: Context): URL {
            return URL(serverUrl(context), context.getString(R.string.api_root_path))
        }
    }

    /**
     * A null resourceId makes the entry point at the web-view root path alone, as ROOT and STORE
     * do.
     */
    enum class WebView(val resourceId: Int?) {
        ROOT(null),
        STORE(null),
        LOGIN(R.string.web_view_login_path),
        MY_PAGE(R.string.web_view_my_page_path),
        CART(R.string.web_view_cart_path),
        AUTO_LOGIN(R.string.web_view_auto_login_path);

        fun getURL(context: Context): URL {
            val rootPath = context.getString(R.string.web_view_root_path)
            return URL(
                    serverUrl(context),
                    if (resourceId == null) rootPath else rootPath + context.getString(resourceId)
            )
        }
    }

    enum class CustomTabs(val resourceId: Int?) {
        LOGIN(R.string.custom_tabs_login_path);

        fun getURL(context: Context): URL {
            val rootPath = context.getString(R.string.web_view_root_path)
            // No port is given, so the protocol's default port applies; a protocol string that URL
            // does not know makes this constructor throw MalformedURLException.
            return URL(
                    context.getString(R.string.protocol),
                    context.getString(R.string.custom_tabs_login_domain),
                    if (resourceId == null) rootPath else rootPath + context.getString(resourceId)
            )
        }
    }
}
