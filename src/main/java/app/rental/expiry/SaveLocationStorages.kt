/*
 * Supplies the save locations; either getter may return null.
 */
package app.rental.expiry

/**
 * The places content can be saved in: internal storage, and the SD card when one is mounted.
 */
interface SaveLocationStorages {
    fun getExternalLocation(): SaveLocation?

    fun getInternalLocation(): SaveLocation?
}
