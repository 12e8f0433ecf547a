/*
 * A Realm model of three DRM timestamps; the named accessors and the realm-style getters all
 * return the same three fields. copy builds a new unmanaged object instead of changing this one.
 * copyOf chooses, argument by argument, between the value given and the record's own.
 */
package app.velririo

import io.realm.RealmObject
import java.util.Date

/**
 * The DRM times kept in common.realm (one row): the server time of the last licence or list response,
 * the device time of that request, and the device time when a rental was last closed.
 */
open class RealmDRM(
    open var serverTime: Date? = null,
    open var deviceTime: Date? = null,
    open var closedTime: Date? = null
) : RealmObject() {

    /** The server time of the last response. */
    fun license(): Date? = serverTime

    /** The device time when a rental was last closed. */
    fun count(): Date? = closedTime

    /** The device time of the last request. */
    fun status(): Date? = deviceTime

    /**
     * The defaults keep the current values, so copy(closedTime = now) changes only the close time.
     */
    fun copy(
        serverTime: Date? = this.serverTime,
        deviceTime: Date? = this.deviceTime,
        closedTime: Date? = this.closedTime
    ): RealmDRM = RealmDRM(serverTime, deviceTime, closedTime)

    /**
     * realmGet$firstDate, realmGet$secondDate and realmGet$thirdDate map, in declaration order, to
     * serverTime, deviceTime and closedTime.
     */
    fun `realmGet$firstDate`(): Date? = serverTime

    fun `realmGet$secondDate`(): Date? = deviceTime

    fun `realmGet$thirdDate`(): Date? = closedTime

    /**
     * Mask 5 sets bits 0 and 2, so it keeps drm's serverTime and closedTime and takes only the
     * given deviceTime.
     */
    companion object {
        /** copy with a mask of the arguments left to the record's own values (bit 0 first, bit 1 second, bit 2 third). */
        @JvmStatic
        fun copyOf(drm: RealmDRM, serverTime: Date?, deviceTime: Date?, closedTime: Date?, mask: Int): RealmDRM =
            drm.copy(
                if (mask and 1 != 0) drm.serverTime else serverTime,
                if (mask and 2 != 0) drm.deviceTime else deviceTime,
                if (mask and 4 != 0) drm.closedTime else closedTime
            )
    }
}
