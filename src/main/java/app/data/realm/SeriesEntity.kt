/*
 * Holds one series record for Realm, made of an id, a name, an optional sort name, a kana reading,
 * an optional alias and a timestamp. The overrides return these unchanged: a the id, X the
 * sortName, Y the name, K the kana, b the timestamp and d the alias. ContentRepository.save puts
 * the series thumbnail URL in alias and its update time in timestamp.
 */
package app.data.realm

import androidx.annotation.VisibleForTesting
import io.realm.i1_2
import io.realm.x0_2
import java.util.Date

/**
 * 作品のシリーズ.
 */
@VisibleForTesting
open class SeriesEntity : x0_2, i1_2 {

    var id: Long = 0L
    var name: String = ""
    var sortName: String? = null
    var kana: String = ""
    var alias: String? = null
    var timestamp: Date? = null

    /**
     * Gives id 0, empty name and kana, and nulls for the other fields.
     */
    constructor() : this(0L, "", null, "", null, null)

    constructor(
        id: Long,
        name: String,
        sortName: String?,
        kana: String,
        alias: String?,
        timestamp: Date?
    ) {
        this.id = id
        this.name = name
        this.sortName = sortName
        this.kana = kana
        this.alias = alias
        this.timestamp = timestamp
    }

    override fun a(): Long {
        return this.id
    }

    override fun X(): String? {
        return this.sortName
    }

    override fun Y(): String {
        return this.name
    }

    override fun K(): String {
        return this.kana
    }

    override fun b(): Date? {
        return this.timestamp
    }

    override fun d(): String? {
        return this.alias
    }
}
