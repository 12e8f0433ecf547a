/*
 * Runs as a Realm transaction for one content body: stored files missing from the new list each
 * get a0(), then the new body goes to V() if allowInsert is set or the contentId query counts a
 * match.
 */
package app.content3

import app.content.model.ContentBody
import io.realm.Realm

class ContentBodyUpdateTransaction (
    val contentBody: ContentBody,
    val realmContentBody: RealmContentBody,
    val allowInsert: Boolean
) : Realm.Transaction {

    override fun execute(realm: Realm) {

        //@todo: Is there a better way to do this?
        val existing = realm.c0(RealmContentBody::class.java).apply {
            d(contentBody.contentId, "contentId")
        }.g() as RealmContentBody?

        val filesSet = existing?.I()?.toSet()
        // The set difference uses RealmFile equality, which compares only uuid; with no stored
        // body both sets are null and nothing runs.
        val newSet = filesSet?.minus(realmContentBody.I())
        newSet?.forEach {
            it.a0()
        }

        if (allowInsert || realm.c0(RealmContentBody::class.java).apply {
                d(
                    contentBody.contentId,
                    "contentId"
                )
            }.b() > 0) {
            realm.V(realmContentBody)
        }
    }

}
