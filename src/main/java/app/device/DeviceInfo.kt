/*
 * Keeps process-wide device identity state: a swappable DeviceIDType strategy that supplies the
 * device id, and a random login-local id stored in the "ebook" SharedPreferences. getLoginLocalId
 * creates that id lazily through resetLoginLocalId, which also copies it into
 * SessionInitializer.serverName, so the two match only when the id was created or reset here.
 */
package app.device

import android.content.Context
import android.content.SharedPreferences
import app.error.SessionInitializer
import com.talbeza.android.ebook.common.util.DeviceIDType
import java.util.UUID

internal object DeviceInfo {
    var deviceIdType: DeviceIDType = DeviceIDType.defaultDeviceIDType

    fun getDeviceId(context: Context): String {
        // A value from oldDeviceId takes precedence; deviceId is consulted only when it returns
        // null.
        var deviceId = deviceIdType.oldDeviceId(context)
        if (deviceId == null) {
            deviceId = deviceIdType.deviceId(context)
        }
        return deviceId
    }

    fun resetLoginLocalId(context: Context) {
        val uuid: String = UUID.randomUUID().toString()
        SessionInitializer.serverName = uuid
        val editor: SharedPreferences.Editor = getPrefs(context).edit()
        editor.putString("login_status_local_id", uuid)
        editor.commit()
    }

    fun getLoginLocalId(context: Context): String {
        var localId = getPrefs(context).getString("login_status_local_id", null)
        if (localId == null) {
            resetLoginLocalId(context)
            localId = getPrefs(context).getString("login_status_local_id", null)
        }
        return localId.toString()
    }

    fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("ebook", Context.MODE_PRIVATE)
    }

    fun setDeviceIdType(context: Context, deviceIdType: DeviceIDType) {
        this.deviceIdType = deviceIdType
    }
}
