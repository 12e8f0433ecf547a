/*
 * A completion callback that logs the final state, and the rejection value when there is one;
 * resolved values are ignored.
 */
package app.storage

import sdk.util.SdkHelper

/**
 * Runs when a font download ends, either way, and logs how it ended.
 */
internal class ContentBodyErrorCallback : h6.a_2 {
    override fun a(state: h6.i_2.a_2, resolved: Any?, rejected: Any?) {
        SdkHelper.log(this, "font download finished: $state ${rejected ?: ""}")
    }
}
