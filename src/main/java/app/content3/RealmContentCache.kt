/*
 * Realm model for one content's cache string. Realm needs the empty constructor, and f and z
 * return contentId and cache.
 */
package app.content3

import io.realm.RealmObject

/**
 * A content's cached data (content.realm), one per content id.
 */
open class RealmContentCache : RealmObject {

    open var contentId: Long = 0
    open var cache: String = ""

    constructor(contentId: Long, cache: String) {
        this.contentId = contentId
        this.cache = cache
    }

    constructor()

    fun f(): Long = contentId

    fun z(): String = cache
}
