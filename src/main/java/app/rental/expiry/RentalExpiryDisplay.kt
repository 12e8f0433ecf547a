/*
 * Builds multi-line diagnostic text listing the device time, the expiration date and the three DRM
 * timestamps the validator checks. As a () -> String it does no work until invoked. Each call
 * re-reads the timestamps from a fresh session store created with the validator's context.
 */
package app.rental.expiry

import app.error.SessionInitializer
import app.velririo.DrmCountFunction
import app.velririo.DrmLicenseFunction
import app.velririo.DrmStatusFunction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class RentalExpiryDisplay(
    private val validator: RentalContentExpirationValidator,
    private val expirationDate: Date
) : () -> String {
    public override fun invoke(): String {
        // Uses the default locale and time zone, so the same instants print differently depending
        // on device settings.
        val formatter = SimpleDateFormat("yyyy.MM.dd HH:mm:ss z", Locale.getDefault())
        formatter.timeZone = TimeZone.getDefault()
        val drmRepository = SessionInitializer.createStore(validator.context)
        val licenseTime = drmRepository[DrmLicenseFunction]
        val closedTime = drmRepository[DrmCountFunction]
        val requestTime = drmRepository[DrmStatusFunction]
        return arrayOf(
                "- 端末時刻: ${formatDate(formatter, Date())}",
                "- 閲覧可能期限: ${formatDate(formatter, expirationDate)}",
                "- サーバ時刻: ${formatDate(formatter, licenseTime)}",
                "- レンタル閉じた時刻: ${formatDate(formatter, closedTime)}",
                "- 前回通信時刻: ${formatDate(formatter, requestTime)}")
                .joinToString("\n")
    }

    /**
     * A null timestamp prints as the literal text "null" instead of throwing.
     */
    fun formatDate(formatter: SimpleDateFormat, date: Date?): String
            = date?.let { formatter.format(it) } ?: "null"
}
