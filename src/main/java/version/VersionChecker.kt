package version

import kotlin.jvm.JvmStatic

/**
 * This is a wrapping class to handle the Version
 */
object VersionChecker {
    /**
     * Must be set before isVersionNewer is called, or that call throws.
     */
    var versionCode: Int? = null

    var listener: VersionCheckListener? = null

    interface VersionCheckListener {
        fun onLoaded(loaded: Boolean)

        fun onWarning(httpResponseCode: Int, message: String?)

        fun onError(httpResponseCode: Int, message: String?)
    }

    /**
     * Check whether version given is newer than current version.
     *
     * @param version to compare with app version.
     * @return true if the version given is newer than this app.
     */
    @JvmStatic
    fun isVersionNewer(version: Int?): Boolean {
        // A null version is never newer.
        if (version == null) return false
        if (versionCode == null) {
            throw UnsupportedOperationException("VersionCode is not initialized.")
        }
        // Strict comparison: an equal version code returns false. versionCode is non-null here;
        // the ?: 0 only satisfies the type.
        return (versionCode ?: 0) < version
    }

    /**
     * A stored version stays valid while it is newer than this app.
     */
    @JvmStatic
    fun isValidVersion(version: Int?): Boolean = isVersionNewer(version)
}
