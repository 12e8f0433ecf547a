/*
 * Each way of making the device id implements this one getter.
 */
package app.device

/**
 * One way of making the id that identifies this device to the server.
 */
interface DeviceIdProvider {
    fun getDeviceId(): String
}
