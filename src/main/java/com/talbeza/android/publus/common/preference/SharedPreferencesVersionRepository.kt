/*
 * Declares only an enum of four key names. The class holds no state or methods.
 */
package com.talbeza.android.publus.common.preference

internal class SharedPreferencesVersionRepository {
    enum class Keys {
        FORCED_VERSION,
        RECOMMENDED_VERSION,
        INSTALL_URL,
        LATEST_RECOMMENDED_ALERTED_AT
    }
}
