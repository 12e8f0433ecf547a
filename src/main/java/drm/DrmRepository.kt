/*
 * Single-method sink for a `Date`; implementations decide how to keep it.
 */
package drm

import java.util.Date

/**
 * Where the server time of the last response is kept for the rental checks.
 */
interface DrmRepository {
    fun setServerTime(time: Date)
}
