/*
 * An hour count paired with the Calendar field it applies to.
 */
package app.util

import java.util.Calendar

/**
 * A span of [amount] hours, to add to a Calendar with `add(field, amount)`.
 */
class DateInterval(val amount: Int) {
    val field: Int get() = Calendar.HOUR_OF_DAY
}
