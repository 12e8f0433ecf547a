package app.bookshelf.ui

import app.device.DeviceIdProvider

/**
 * Device id of DeviceIDType.MOCK_DEVICE_ID: the same id on every device.
 */
object MockDeviceIdProvider : DeviceIdProvider {
    override fun getDeviceId(): String = "MOCK_DEVICE_ID"
}
