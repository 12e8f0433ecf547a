/*
 * Picks how the device identifier is produced. Each constant maps to a provider, and deviceId
 * returns that provider's getDeviceId() result. oldDeviceId separately reads an id already stored
 * in the device-info preferences.
 */
package com.talbeza.android.ebook.common.util

import android.content.Context
import app.bookshelf.ui.MockDeviceIdProvider
import app.device.DeviceInfo
import app.device.HashedDeviceId
import app.device.PrefsDeviceId

enum class DeviceIDType {
    STORED_UUID,
    HASHED_DEVICE_ID,
    MOCK_DEVICE_ID;

    @Suppress("DEPRECATION")
    internal fun deviceId(context: Context): String = when (this) {
        STORED_UUID      -> PrefsDeviceId(DeviceInfo.getPrefs(context))
        HASHED_DEVICE_ID -> HashedDeviceId(context)
        MOCK_DEVICE_ID   -> MockDeviceIdProvider
    }.getDeviceId()

    /**
     * Reads the stored "device_id" entry. A missing or blank value yields null, so callers can
     * tell whether an id was saved.
     */
    @Suppress("DEPRECATION")
    internal fun oldDeviceId(context: Context): String? =
        DeviceInfo.getPrefs(context).getString("device_id", "")!!.takeIf { it.isNotBlank() }

    companion object {
        @JvmStatic
        val defaultDeviceIDType: DeviceIDType = STORED_UUID
    }
}
