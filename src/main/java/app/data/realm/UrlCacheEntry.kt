/*
 * Pairs a URL with its update time, returned by h and F. The no-argument constructor uses an empty
 * URL and Date(0L), so updatedAt starts non-null.
 */
package app.data.realm

import androidx.annotation.VisibleForTesting
import io.realm.k1_2
import io.realm.x0_2
import java.util.Date

@VisibleForTesting
open class UrlCacheEntry : x0_2, k1_2 {

    var url: String = ""
    var updatedAt: Date? = null

    constructor() : this("", Date(0L))

    constructor(url: String, updatedAt: Date) {
        this.url = url
        this.updatedAt = updatedAt
    }

    override fun F(): Date? {
        return this.updatedAt
    }

    override fun h(): String {
        return this.url
    }
}
