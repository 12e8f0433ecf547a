/*
 * Derives a device id by hashing the build serial and ANDROID_ID with the "SHA256" digest, then
 * pins the first result in the "device_info_prefs" store so later calls return it unchanged. Both
 * the first ANDROID_ID seen and the final id are written to that store, and BackupManager is told
 * after each write so the backup can carry them.
 */
package app.device

import android.Manifest
import android.app.backup.BackupManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import androidx.core.content.ContextCompat
import app.ui.util.ActivityUtils
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal class HashedDeviceId(private val context: Context) : DeviceIdProvider {
    @Override
    override fun getDeviceId(): String {
        return try {
            var deviceId: String? = null
            val androidId = context.getSharedPreferences(
                "device_info_prefs", Context.MODE_PRIVATE
            ).getString("android_id", "").toString()
            val currentAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
            // The first non-empty ANDROID_ID is stored and reused afterwards, so the hash input
            // stays fixed even if the system value changes; when both the stored and current
            // values are empty, deviceId ends up as the empty string.
            if (TextUtils.isEmpty(androidId) && !TextUtils.isEmpty(currentAndroidId)) {
                val editor = context.getSharedPreferences(
                    "device_info_prefs", Context.MODE_PRIVATE
                ).edit()
                editor.putString("android_id", currentAndroidId)
                editor.commit()
                BackupManager(context).dataChanged()
                deviceId = currentAndroidId
            } else {
                deviceId = androidId
            }
            // The serial is read only below API 29: on API 28 with READ_PHONE_STATE granted
            // Build.getSerial() is used, otherwise Build.SERIAL; an empty value or one containing
            // "unknown" becomes null and then the empty string.
            var serial: String? = if (Build.VERSION.SDK_INT < 29) {
                val buildSerial: String = if (Build.VERSION.SDK_INT == 28 &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.READ_PHONE_STATE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    Build.getSerial()
                } else {
                    Build.SERIAL
                }
                if (buildSerial.isNotEmpty() && !buildSerial.contains("unknown")) {
                    buildSerial
                } else {
                    null
                }
            } else {
                null
            }
            if (serial == null) {
                serial = ""
            }
            val digest: MessageDigest = MessageDigest.getInstance("SHA256")
            // The serial comes first in the hashed bytes, so with no serial the hash covers the
            // ANDROID_ID alone; the hex is uppercased and a fixed suffix is appended.
            val hex: String = ActivityUtils.digestToHex(digest, (serial + deviceId).toByteArray())
            val convertedDeviceId: String = hex.uppercase() + "ACSPUBECO"
            var prefsDeviceId: String = context.getSharedPreferences(
                "device_info_prefs", Context.MODE_PRIVATE
            ).getString("device_id", "").toString()
            // A previously stored device_id wins over the freshly computed one, so the computed
            // hash is only used on the first call or after that key is cleared.
            if (TextUtils.isEmpty(prefsDeviceId)) {
                prefsDeviceId = convertedDeviceId
                context.getSharedPreferences("device_info_prefs", Context.MODE_PRIVATE)
                        .edit().putString("device_id", prefsDeviceId).apply()
                BackupManager(context).dataChanged()
            }
            prefsDeviceId
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        }
    }
}
