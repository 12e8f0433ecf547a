/*
 * Merges encoded new parameters over a URL's parsed query and rebuilds the URL; also reads an
 * optional Long from a Bundle.
 */
package app.util

import android.os.Bundle
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

/** クエリパラメータを追加した[URL]を生成する */
internal fun URL.withQuery(newQueryMap: Map<String, String>): URL {
    val queryList = ArrayList<String>()

    try {
        val newQueries = newQueryMap.map {
            Pair(URLEncoder.encode(it.key, "UTF-8"), URLEncoder.encode(it.value, "UTF-8"))
        }
        val currentQueries = HashMap(this.parseQuery())

        newQueries.forEach { currentQueries[it.first] = it.second }
        // HashMap order, so for ?a=1 plus {b: 2} the query holds a=1 and b=2 in either order.
        val newQueryStr = currentQueries.entries.map { "${it.key}=${it.value}" }.joinToString("&")
        if (newQueryStr.isNotBlank()) {
            queryList.add("?${newQueryStr}")
        }
    } catch (e: UnsupportedEncodingException) {
        throw MalformedURLException(e.message)
    }

    if (ref != null) {
        queryList.add("#${ref}")
    }

    // Resolving ?query against the URL replaces its query, then #ref restores the fragment.
    return queryList.fold(this, { acc, planned -> URL(acc, planned) })
}

internal fun URL.parseQuery(): Map<String, String> {
    if (query == null) {
        return mapOf()
    }
    return query.split("&").
            map { it.split("=") }.run {
                filter {
                    val splittedSize = it.size
                    // Parts without exactly one = are dropped, such as flag or a=b=c.
                    splittedSize == 2
                }
            }.run {
                this.map { Pair(it[0], it[1]) }.toMap(HashMap())
            }
}

internal fun Bundle.getLongOrNull(key: String): Long? {
    // Missing keys give null instead of getLong's default 0.
    return if (this.containsKey(key).not()) null else this.getLong(key)
}
