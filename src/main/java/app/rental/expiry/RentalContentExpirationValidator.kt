/*
 * Decides whether loaded content may be opened by comparing its expiration date and three DRM
 * timestamps from the session store against the device clock. checkContent treats unloaded content
 * as available and flagged content as expired, then hands loaded content to checkExpiration.
 * checkExpiration applies its checks in a fixed order and returns the first failing result.
 * Thresholds are integer resources read lazily on first use.
 */
package app.rental.expiry

import android.content.Context
import app.content.Content
import app.bookshelf.series.ViewerUtils
import app.error.ApiResult
import app.error.SessionInitializer
import app.velririo.DrmCountFunction
import app.velririo.DrmLicenseFunction
import app.velririo.DrmStatusFunction
import com.talbeza.android.ebook.bookshelf.availability.ContentAvailabilityResult
import java.util.Date
import jp.omni7.sevennet_br.R
import kotlin.math.abs

/**
 * ライブラリデータの閲覧可能状態を検証する。
 */
internal class RentalContentExpirationValidator(val context: Context) {


    /**
     * Compared against differences of Date.time values, so the resource is interpreted as
     * milliseconds.
     */
    private val deviceTimeGapThreshold: Long by lazy {
        context.resources.getInteger(R.integer.content_availability_device_time_gap_threshold).toLong()
    }

    private val offlineTimeThreshold: Long by lazy {
        context.resources.getInteger(R.integer.content_availability_offline_time_threshold).toLong()
    }

    public fun checkContent(content: Content): ContentAvailabilityResult {
        if (!ViewerUtils.isContentLoaded(content)) {
            return ContentAvailabilityResult.AVAILABLE
        } else {
            if (content.hasExpired) {
                return ContentAvailabilityResult.CONTENT_IS_EXPIRED
            }

            ViewerUtils.isContentLoaded(content)
            // Loaded content that is not flagged expired must carry an expirationDate, otherwise
            // !! throws NullPointerException.
            return checkExpiration(content.expirationDate!!)
        }
    }

    fun checkExpiration(expirationDate: Date): ContentAvailabilityResult {
        // ログ用メッセージ（生成のみで出力はしない）
        RentalExpiryDisplay(this, expirationDate)
        val deviceTimeGap = deviceTimeGapThreshold
        val offlineTime = offlineTimeThreshold

        val drmRepository = SessionInitializer.createStore(context)
        val currentTime = Date()

        // Store failures surface as ApiResult, with other throwables wrapped. The reads happen
        // before the expiry test, so a failing store throws even for content that has already
        // expired.
        val (lastLicenseTime, lastClosedTime, lastRequestTime) = try {
            Triple(drmRepository[DrmLicenseFunction], drmRepository[DrmCountFunction], drmRepository[DrmStatusFunction])
        } catch (e: ApiResult) {
            throw e
        } catch (e: Throwable) {
            throw ApiResult(e)
        }

        if (currentTime > expirationDate) {
            return ContentAvailabilityResult.CONTENT_IS_EXPIRED
        }

        // A missing timestamp counts as a gap failure. For example, license 10,000 and request
        // 70,000 with threshold 60,000 give a gap of 60,000 ≥ 60,000, which returns
        // INVALID_DEVICE_TIME_GAP.
        if (lastLicenseTime == null
                || lastRequestTime == null
                || abs(lastLicenseTime.time - lastRequestTime.time) >= deviceTimeGap) {
            return ContentAvailabilityResult.INVALID_DEVICE_TIME_GAP
        }

        // For example, last request 70,000, now 100,000 and threshold 30,000 give 30,000 ≥ 30,000,
        // which returns INVALID_OFFLINE_TIME.
        if (lastRequestTime == null || (currentTime.time - lastRequestTime.time) >= offlineTime) {
            return ContentAvailabilityResult.INVALID_OFFLINE_TIME
        }

        // A recorded closed time later than the current device time is rejected.
        if (lastClosedTime != null && lastClosedTime > currentTime) {
            return ContentAvailabilityResult.INVALID_CURRENT_TIME_AND_LAST_CLOSED_TIME
        }

        return ContentAvailabilityResult.AVAILABLE
    }

    companion object {
        private val TAG = RentalContentExpirationValidator::class.java.simpleName
    }
}
