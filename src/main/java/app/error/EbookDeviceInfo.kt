package app.error

import androidx.annotation.VisibleForTesting

/**
 * Holds the device and client fields that setTrackingCookies writes as cookies; the OS and version
 * have defaults.
 */
@VisibleForTesting
data class EbookDeviceInfo(
        val clientId: String,
        val clientOS: String = "android",
        val clientVersion: Int = 4,
        val clientLang: String,
        val deviceID: String,
        val osVersion: String,
        val deviceInfo: String)
