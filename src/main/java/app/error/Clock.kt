package app.error

import java.util.Date

/**
 * The device's current time.
 */
interface Clock {
    fun currentDate(): Date
}
