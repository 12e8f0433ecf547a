/*
 * Gives the external (SD card) and internal (filesDir) save locations, each tagged with its
 * SaveLocationType, creating the directory if absent; external is null when no SD card directory
 * is found.
 */
package app.util

import android.content.Context
import app.content.store.ContentStorage
import app.rental.expiry.SaveLocation
import app.rental.expiry.SaveLocationStorages
import com.talbeza.android.publus.common.SaveLocationType

internal class StorageLocator(private val context: Context) : SaveLocationStorages {
    override fun getExternalLocation(): SaveLocation? {
        var sdcard = ContentStorage.getSdCardDir(context)
        if (null == sdcard) {
            return null
        }

        if (!sdcard.exists()) {
            // The mkdirs result is not checked, so the location comes back either way.
            sdcard.mkdirs()
        }

        return SaveLocation(SaveLocationType.EXTERNAL_STORAGE, sdcard)
    }

    override fun getInternalLocation(): SaveLocation? {
        var files = context.filesDir
        if (!files.exists()) {
            files.mkdirs()
        }

        return SaveLocation(SaveLocationType.INTERNAL_STORAGE, files)
    }
}
