/*
 * Stores one content body as a RealmObject, keeping enum values as raw ints or format strings;
 * toContentBody() reads the fields back through the single-letter overrides and rebuilds the
 * domain ContentBody, matching each stored value to its enum constant.
 */
package app.content3

import androidx.annotation.VisibleForTesting
import app.content.model.ContentBody
import app.content.model.ContentFile
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.ContentDownloadStatus
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.q1_2
import java.util.Date

@VisibleForTesting
open class RealmContentBody :
    RealmObject, q1_2 {

    open var contentId: Long = 0
    open var contentKey = ""
    open var version = 0
    open var urlPrefix = ""
    open var downloadStatus = 0 // ContentDownloadStatus
    open var contentType = 1 // ContentType
    open var files = RealmList<RealmFile>()
    open var contentFileFormat: String = ContentFileFormat.EPUB_JPEG_FIXED_LAYOUT.contentFileFormatString
    open var signedUrlParams = ""
    /**
     * Date(0), the epoch, is the default until a real expiration date is set.
     */
    open var expirationDate = Date(0)

    /**
     * files defaults to an empty RealmList; RealmContentRepository.saveBody builds the body this
     * way and adds the files afterwards.
     */
    constructor(
        contentId: Long,
        contentKey: String,
        version: Int,
        urlPrefix: String,
        downloadStatus: Int,
        contentType: Int,
        files: RealmList<RealmFile> = RealmList(),
        contentFileFormat: String,
        signedUrlParams: String,
        expirationDate: Date
    ) {
        this.contentId = contentId
        this.contentKey = contentKey
        this.version = version
        this.urlPrefix = urlPrefix
        this.downloadStatus = downloadStatus
        this.contentType = contentType
        this.files = files
        this.contentFileFormat = contentFileFormat
        this.signedUrlParams = signedUrlParams
        this.expirationDate = expirationDate
    }

    /**
     * Realm needs a public no-argument constructor to create managed instances; this one keeps the
     * field defaults.
     */
    constructor()

    fun toContentBody(): ContentBody {
        // Each first call throws NoSuchElementException when no constant matches the stored value,
        // so an unknown raw status, unknown raw type or unknown format string makes the whole
        // conversion fail.
        return ContentBody(
            contentId = f(),
            contentKey = v(),
            version = e(),
            urlPrefix = W(),
            contentDownloadStatus = ContentDownloadStatus.values().first {
                it.rawValue == Q()
            },
            contentType = ContentType.values().first {
                it.rawValue == B()
            },
            files = I().map {
                ContentFile(
                    order = it.k(),
                    size = it.x(),
                    uuid = it.g(),
                    path = it.w(),
                    downloaded = it.p()
                )
            },
            contentFileFormat = ContentFileFormat.values().first { it.contentFileFormatString == s() },
            signedUrlParams = G(),
            expirationDate = c()
        )

    }

    /**
     * These overrides return the backing fields unchanged and are what toContentBody() reads.
     */
    override fun f(): Long = contentId

    override fun v(): String = contentKey

    override fun e(): Int = version

    override fun W(): String = urlPrefix

    override fun Q(): Int = downloadStatus

    override fun B(): Int = contentType

    override fun I(): RealmList<RealmFile> = files

    override fun s(): String = contentFileFormat

    override fun G(): String = signedUrlParams

    override fun c(): Date = expirationDate

}
