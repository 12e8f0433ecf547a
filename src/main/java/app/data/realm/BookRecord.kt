/*
 * Stores one book's persisted metadata in mutable public fields, each read back through an
 * overriding accessor and written through an open setter. Both constructors fill every field
 * through those setters. toBookInfo is the way out to the app model: it reads the record only
 * through the accessors, converts the linked SeriesEntity into a Series, replaces null title and
 * kana strings with empty ones, and decodes the stored format and status integers into enum
 * constants. Not every field reaches the resulting Content.
 */
package app.data.realm

import androidx.annotation.VisibleForTesting
import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.common.ContentFormat
import io.realm.g1_2
import io.realm.x0_2
import app.content.Content
import app.content.Series
import java.util.Date

@VisibleForTesting
open class BookRecord : x0_2, g1_2 {

	@JvmField
	var bookId: Long = 0

	@JvmField
	var series: SeriesEntity? = null

	@JvmField
	var title: String? = null

	@JvmField
	var titleKana: String? = null

	@JvmField
	var creator: String? = null

	@JvmField
	var creatorKana: String? = null

	@JvmField
	var position: Int = 0

	@JvmField
	var addedDate: Date? = null

	@JvmField
	var thumbnailPath: String? = null

	@JvmField
	var downloadDate: Date? = null

	@JvmField
	var itemCount: Int = 0

	@JvmField
	var seriesId: Long? = null

	/**
	 * Holds a ContentFormat rawValue; toBookInfo turns it back into the first constant whose
	 * rawValue matches, or null if none does.
	 */
	@JvmField
	var formatRawValue: Int = 0

	/**
	 * Holds a ReadingProgressStatus rawValue, decoded by toBookInfo the same way as
	 * formatRawValue.
	 */
	@JvmField
	var statusRawValue: Int = 0

	@JvmField
	var searchKey: String? = null

	@JvmField
	var readDate: Date? = null

	@JvmField
	var expiryDate: Date? = null

	@JvmField
	var purchaseDate: Date? = null

	/**
	 * Kept only in the record: toBookInfo passes neither seriesName nor sortKey into Content.
	 */
	@JvmField
	var seriesName: String? = null

	@JvmField
	var sortKey: Long? = null

	@JvmField
	var isDownloaded: Boolean = false

	@JvmField
	var lastReadPosition: Long? = null

	@JvmField
	var memo: String? = null

	@JvmField
	var rating: Int = 0

	@JvmField
	var pageCount: Int? = null

	@JvmField
	var isFavorite: Boolean? = null

	/**
	 * Every argument goes through its open setter, so a subclass that overrides a setter receives
	 * the constructor value too; such an override runs before the subclass's own properties are
	 * initialized. title and titleKana are non-null here although the fields accept null.
	 */
	constructor(bookId: Long,
	            series: SeriesEntity?,
	            title: String,
	            titleKana: String,
	            creator: String?,
	            creator_kana: String,
	            position: Int,
	            addedDate: Date?,
	            thumbnailPath: String?,
	            downloadDate: Date?,
	            itemCount: Int,
	            seriesId: Long?,
	            formatRawValue: Int,
	            statusRawValue: Int,
	            searchKey: String?,
	            readDate: Date?,
	            expiryDate: Date?,
	            purchaseDate: Date?,
	            seriesName: String?,
	            sortKey: Long?,
	            isDownloaded: Boolean,
	            lastReadPosition: Long?,
	            memo: String?,
	            rating: Int,
	            pageCount: Int?,
	            isFavorite: Boolean?) : super() {
		setBookId(bookId)
		setSeries(series)
		setTitle(title)
		setTitleKana(titleKana)
		setCreator(creator)
		setCreatorKana(creator_kana)
		setPosition(position)
		setAddedDate(addedDate)
		setThumbnailPath(thumbnailPath)
		setDownloadDate(downloadDate)
		setItemCount(itemCount)
		setSeriesId(seriesId)
		setFormatRawValue(formatRawValue)
		setStatusRawValue(statusRawValue)
		setSearchKey(searchKey)
		setReadDate(readDate)
		setExpiryDate(expiryDate)
		setPurchaseDate(purchaseDate)
		setSeriesName(seriesName)
		setSortKey(sortKey)
		setDownloaded(isDownloaded)
		setLastReadPosition(lastReadPosition)
		setMemo(memo)
		setRating(rating)
		setPageCount(pageCount)
		setFavorite(isFavorite)
	}

	/**
	 * Delegates with zero for every number, false for isDownloaded, empty strings for title,
	 * titleKana and creatorKana, and null for everything else, including series and creator.
	 */
	constructor() : this(0L, null, "", "", null, "", 0, null, null, null, 0, null, 0, 0, null, null, null, null, null,
			null, false, null, null, 0, null, null)

	/**
	 * Arguments are positional and follow Content's parameter order; title, titleKana and
	 * creatorKana are read with orEmpty while creator stays nullable. Example: a statusRawValue
	 * that no ReadingProgressStatus constant matches produces a null status rather than an
	 * exception, and if two constants shared a rawValue, find would pick the one declared first.
	 */
	fun toBookInfo(): Content {
		return Content(
			a(),
			l()?.let {
				// A null series gives Content a null Series; otherwise six values are read from
				// the SeriesEntity in this order.
				Series(it.a(), it.Y(), it.X(), it.K(), it.d(), it.b())
			},
			O().orEmpty(),
			P().orEmpty(),
			M(),
			R().orEmpty(),
			e(),
			J(),
			d(),
			b(),
			Z(),
			o(),
			E(),
			ContentFormat.values().find { it.rawValue == V() },
			ReadingProgressStatus.values().find { it.rawValue == N() },
			r(),
			j(),
			u(),
			c(),
			i(),
			q(),
			y(),
			U(),
			t()
		)
	}

	/**
	 * The series this record links to.
	 */
	fun toSeriesEntity(): SeriesEntity? = series

	/**
	 * Each override below returns its field unchanged; toBookInfo reads only through them, so
	 * overriding one changes what Content receives.
	 */
	override fun a(): Long {
		return bookId
	}

	override fun l(): SeriesEntity? {
		return series
	}

	override fun O(): String? {
		return title
	}

	override fun P(): String? {
		return titleKana
	}

	override fun M(): String? {
		return creator
	}

	override fun R(): String? {
		return creatorKana
	}

	override fun e(): Int {
		return position
	}

	override fun J(): Date? {
		return addedDate
	}

	override fun d(): String? {
		return thumbnailPath
	}

	override fun b(): Date? {
		return downloadDate
	}

	override fun Z(): Int {
		return itemCount
	}

	override fun o(): Long? {
		return seriesId
	}

	override fun V(): Int {
		return formatRawValue
	}

	override fun N(): Int {
		return statusRawValue
	}

	override fun r(): String? {
		return searchKey
	}

	override fun j(): Date? {
		return readDate
	}

	override fun q(): String? {
		return memo
	}

	override fun u(): Date? {
		return expiryDate
	}

	override fun c(): Date? {
		return purchaseDate
	}

	override fun S(): String? {
		return seriesName
	}

	override fun A(): Long? {
		return sortKey
	}

	override fun i(): Boolean {
		return isDownloaded
	}

	override fun E(): Long? {
		return lastReadPosition
	}

	override fun y(): Int {
		return rating
	}

	override fun U(): Int? {
		return pageCount
	}

	override fun t(): Boolean? {
		return isFavorite
	}

	/**
	 * Each setter only assigns its field, with no validation or conversion, so an unknown raw
	 * value is stored as given and only shows up later as a null enum in toBookInfo.
	 */
	open fun setBookId(bookId: Long) {
		this.bookId = bookId
	}

	open fun setSeries(series: SeriesEntity?) {
		this.series = series
	}

	open fun setTitle(title: String?) {
		this.title = title
	}

	open fun setTitleKana(titleKana: String?) {
		this.titleKana = titleKana
	}

	open fun setCreator(creator: String?) {
		this.creator = creator
	}

	open fun setCreatorKana(creatorKana: String?) {
		this.creatorKana = creatorKana
	}

	open fun setPosition(position: Int) {
		this.position = position
	}

	open fun setAddedDate(addedDate: Date?) {
		this.addedDate = addedDate
	}

	open fun setThumbnailPath(thumbnailPath: String?) {
		this.thumbnailPath = thumbnailPath
	}

	open fun setDownloadDate(downloadDate: Date?) {
		this.downloadDate = downloadDate
	}

	open fun setItemCount(itemCount: Int) {
		this.itemCount = itemCount
	}

	open fun setSeriesId(seriesId: Long?) {
		this.seriesId = seriesId
	}

	open fun setFormatRawValue(formatRawValue: Int) {
		this.formatRawValue = formatRawValue
	}

	open fun setStatusRawValue(statusRawValue: Int) {
		this.statusRawValue = statusRawValue
	}

	open fun setSearchKey(searchKey: String?) {
		this.searchKey = searchKey
	}

	open fun setReadDate(readDate: Date?) {
		this.readDate = readDate
	}

	open fun setExpiryDate(expiryDate: Date?) {
		this.expiryDate = expiryDate
	}

	open fun setPurchaseDate(purchaseDate: Date?) {
		this.purchaseDate = purchaseDate
	}

	open fun setSeriesName(seriesName: String?) {
		this.seriesName = seriesName
	}

	open fun setSortKey(sortKey: Long?) {
		this.sortKey = sortKey
	}

	open fun setDownloaded(isDownloaded: Boolean) {
		this.isDownloaded = isDownloaded
	}

	open fun setLastReadPosition(lastReadPosition: Long?) {
		this.lastReadPosition = lastReadPosition
	}

	open fun setMemo(memo: String?) {
		this.memo = memo
	}

	open fun setRating(rating: Int) {
		this.rating = rating
	}

	open fun setPageCount(pageCount: Int?) {
		this.pageCount = pageCount
	}

	open fun setFavorite(isFavorite: Boolean?) {
		this.isFavorite = isFavorite
	}
}
