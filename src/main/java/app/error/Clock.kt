/*
 * One method returning the current time as a Date.
 */
package app.error

import java.util.Date

/**
 * The device's clock.
 */
interface Clock {
    fun currentDate(): Date
}
