/*
 * Checks URLs against a base URL. matchesPath strips the base URL's path prefix, then tests the
 * rest against one of the fixed path patterns. isSameHost compares hosts, and parseQuery splits a
 * query string into a map. Malformed URLs give false or an empty map instead of throwing.
 */
package com.talbeza.android.ebook.common.webview

import java.net.MalformedURLException
import java.net.URL

/**
 * EbookWebView のための URLParser
 */
class EbookWebViewURLParser(val baseUrl: URL) {
    enum class PathRegexp(val pattern: String) {
        LOG_IN("^/accounts/sign_in$"),
        LOG_OUT("^/accounts/sign_out$"),
        RESIGN("^/accounts/submit_resignation$"),
        READ_CONTENT("^/viewer.html$"),
        BOOK_SHELVES("^/bookshelves$");

        /**
         * A new Regex is compiled on every call. find accepts a partial hit while matches needs
         * the whole path, but every pattern here is anchored with ^ and $.
         */
        fun find(path: String) = Regex(pattern).find(path)

        fun matches(path: String) = Regex(pattern).matches(path)
    }

    fun matchesPath(url: String, regexp: PathRegexp): Boolean {
        try {
            var path = URL(url).path
            val basePath = baseUrl.path
            if (!basePath.isNullOrBlank() && basePath != "/")
                path = path.removePrefix(basePath)
            return regexp.matches(path)
        } catch (e: MalformedURLException) {
            return false
        }
    }

    fun isSameHost(url: String): Boolean {
        try {
            return URL(url).host == baseUrl.host
        } catch (e: MalformedURLException) {
            return false
        }
    }

    companion object {
        /**
         * URL に含まれるクエリ情報をパースする
         */
        @JvmStatic
        fun parseQuery(url: String): Map<String, String> {
            try {
                val query = URL(url).query
                if (query != null) {
                    val result = mutableMapOf<String, String>()
                    // Pieces without '=' are dropped. For a=1=2 only 1 is kept, a repeated key
                    // keeps its last value, and values are not URL-decoded.
                    for (i in query.split('&')) {
                        val param = i.split('=')
                        val paramKey = param.getOrNull(0)
                        val paramValue = param.getOrNull(1)
                        if (paramKey != null && paramValue != null) {
                            result[paramKey] = paramValue
                        }
                    }
                    return result
                }
                return emptyMap()
            } catch (e: MalformedURLException) {
                return emptyMap()
            }
        }
    }
}
