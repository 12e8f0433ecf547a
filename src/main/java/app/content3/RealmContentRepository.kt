/*
 * Stores ContentBody records in Realm and reads them back as domain objects, opening a fresh Realm
 * instance per call and closing it with use. saveBody converts the domain body and its files into
 * Realm objects and hands them to ContentBodyUpdateTransaction. Every delete path ends in
 * deleteByIds, which submits BackendTask(contentIds, 0). Reads convert records with
 * toContentBody() before the instance closes. findContentBodies turns failed reads into nulls,
 * while the other methods rethrow failures wrapped in ErrorResult. getPage serves index slices,
 * and pagedBodies wraps this repository in a PagedIterable.
 */
package app.content3

import androidx.annotation.VisibleForTesting
import app.content.model.ContentBody
import app.content.repository.ContentBodyRepository
import app.content.repository.PagedIterable
import app.data.realm.BackendTask
import app.error.ApiResult
import app.error.ErrorResult
import app.paging.CountedEntities
import io.realm.Realm
import io.realm.RealmConfiguration
import kotlin.math.min

@VisibleForTesting
class RealmContentRepository (
    val realmConfiguration: RealmConfiguration
) : ContentBodyRepository {

    fun removeContentBody(contentBody: ContentBody) {
        deleteById(contentBody.contentId)
    }

    override fun saveBody(contentBody: ContentBody, allowInsert: Boolean) {
        val rcb = RealmContentBody(
            contentId = contentBody.contentId,
            contentKey = contentBody.contentKey,
            version = contentBody.version,
            urlPrefix = contentBody.urlPrefix,
            downloadStatus = contentBody.contentDownloadStatus.rawValue,
            contentType = contentBody.contentType.rawValue,
            contentFileFormat = contentBody.contentFileFormat.contentFileFormatString,
            signedUrlParams = contentBody.signedUrlParams,
            expirationDate = contentBody.expirationDate
        )

        // Each ContentFile becomes a RealmFile with order stored as position and size stored as
        // fileType, the same mapping that RealmContentBody.toContentBody() reverses.
        contentBody.files.forEach {
            rcb.files.add(
                RealmFile(
                    it.order,
                    it.size,
                    it.uuid,
                    it.path,
                    it.downloaded
                )
            )
        }

        try {
            Realm.getInstance(realmConfiguration).use { realm ->
                    realm.W(
                        ContentBodyUpdateTransaction(
                            contentBody,
                            rcb,
                            allowInsert
                        )
                    )
                }

        } catch (e: Throwable) {
            // Failures from opening Realm or from running the transaction reach callers as
            // ErrorResult.
            throw ErrorResult(e)
        }
    }

    override fun deleteByIds(contentIds: List<Long>) {
        try {
            Realm.getInstance(realmConfiguration).use { realm ->
                realm.W(
                    BackendTask(contentIds, 0)
                )
            }
        } catch (e: Throwable) {
            throw ErrorResult(e)
        }
    }

    override fun findBodyById(contentId: Long): ContentBody? {
        return try {
            // The record is converted inside use because managed Realm objects cannot be read once
            // their instance is closed; an id with no record yields null.
            Realm.getInstance(realmConfiguration).use { realm ->
                realm
                    .c0(RealmContentBody::class.java).apply {
                        d(
                            contentId,
                            "contentId"
                        )
                    }
                    .g()?.let { (it as RealmContentBody) }
                    ?.toContentBody()
            }
        } catch (e: Throwable) {
            throw ErrorResult(e)
        }
    }

    /**
     * Returns one entry per id in input order, with null where the id has no record or its lookup
     * failed; the instance is opened before the try, so a failure there propagates to the caller.
     */
    fun findContentBodies(contentIds: List<Long>): List<ContentBody?> {
            val realm = Realm.getInstance(realmConfiguration)
            return try {
                realm.use {
                    contentIds.map { contId ->
                        try {
                            realm
                                .c0(RealmContentBody::class.java).apply {
                                    d(contId, "contentId")
                                }
                                .g()?.let { (it as RealmContentBody) }
                                ?.toContentBody()
                        }
                        catch (e: Throwable) {
                            null
                        }
                    }
                }
            } catch (e: Throwable) {
                // reading failed as a whole: every id maps to null
                contentIds.map { null }
            }
    }

    override fun countBodies(): Int {
        return try {
            Realm.getInstance(realmConfiguration).use { realm ->
                realm
                    .c0(RealmContentBody::class.java)
                    .b()
            }
        } catch (e: Throwable) {
            // The Long count is narrowed to Int only after the try.
            throw ErrorResult(e)
        }.toInt()
    }

    @Throws(ApiResult::class)
    override fun deleteById(contentId: Long) {
        deleteByIds(listOf(contentId))
    }

    @Throws(ApiResult::class)
    override fun pagedBodies(pageSize: Int): Iterable<CountedEntities<ContentBody>> {
        return PagedIterable(this, pageSize)
    }

    @Throws(ApiResult::class)
    override fun deleteBody(contentBody: ContentBody) {
        deleteById(contentBody.contentId)
    }

    override fun getPage(startIndex: Int, pageSize: Int): CountedEntities<ContentBody> {
        try {
            Realm.getInstance(realmConfiguration).use { realm ->

                val realmQuery = realm.c0(RealmContentBody::class.java)

                val realmResultCount = realmQuery.b()

                val list = realmQuery
                    .l("contentId", 1)
                    .f()

                // Example: with 25 records, startIndex 20 and pageSize 10 give endIndex 25 and a
                // page of five entities.
                val endIndex = min(startIndex + pageSize, realmResultCount.toInt())

                // Starts out of range return the total count with an empty list, for example
                // startIndex 30 against 25 records, a negative startIndex, or a negative pageSize
                // that drops endIndex below startIndex.
                return if (startIndex in 0..endIndex) {

                    val entities: List<ContentBody> = list
                        .subList(
                            startIndex,
                            endIndex
                        )
                        .map { it.toContentBody() }

                    CountedEntities(
                        realmResultCount.toInt(),
                        entities
                    )
                } else {

                    CountedEntities(realmResultCount.toInt(), listOf())
                }

            }
        } catch (e: Throwable) {
            throw ErrorResult(e)
        }


    }


}
