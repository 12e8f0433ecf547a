/*
 * Stores one file entry of a content body as a RealmObject whose identity is its uuid, since
 * equals and hashCode use only that value.
 */
package app.content3

import androidx.annotation.VisibleForTesting
import io.realm.RealmObject
import io.realm.u1
import java.util.UUID

@VisibleForTesting
open class RealmFile :
    RealmObject,
    u1 {

    /**
     * A random uuid is the default, so two instances built with the no-argument constructor are
     * unequal unless uuid is set.
     */
    open var uuid = UUID.randomUUID().toString()
    open var path = ""
    open var position = 0
    open var complete = false
    open var fileType = 1

    constructor(position: Int, fileType: Int, uuid: String, path: String, complete: Boolean) {
        this.position = position
        this.fileType = fileType
        this.uuid = uuid
        this.path = path
        this.complete = complete
    }

    constructor()

    /**
     * When other is not a RealmFile, this defers to RealmObject.equals.
     */
    final override fun equals(other: Any?): Boolean {
        if (other is RealmFile)
            return g() == other.g()
        return super.equals(other)
    }

    final override fun hashCode(): Int {
        return g().hashCode()
    }

    override fun g(): String = uuid

    override fun w(): String = path

    override fun k(): Int = position

    override fun p(): Boolean = complete

    override fun x(): Int = fileType
}
