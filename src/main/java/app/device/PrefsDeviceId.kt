/*
 * Supplies a device id from the given SharedPreferences; on first use, or when the stored value is
 * blank, it creates a random UUID with its dashes stripped (32 hex characters) and commits it
 * under "device_id". @Synchronized keeps two concurrent first calls on one instance from creating
 * different ids.
 */
package app.device

import android.content.SharedPreferences
import java.util.UUID

internal class PrefsDeviceId internal constructor(private val prefs: SharedPreferences) : DeviceIdProvider {
    @Override
    @Synchronized
    override fun getDeviceId(): String {
        var deviceId: String? = prefs.getString("device_id", "")!!
        deviceId = if (deviceId.isNullOrBlank()) {
            null
        } else {
            deviceId
        }
        if (deviceId != null) {
            return deviceId
        }
        val uuid: String = UUID.randomUUID().toString()
        deviceId = uuid.replace("-", "")
        prefs.edit().putString(
            "device_id",
            deviceId
        ).commit()
        return deviceId
    }
}
