// Stand-in for an analytics-connector event listener (Firebase) merged into app/data/realm/ContentUpdateHandler.
package analytics

import android.os.Bundle

fun interface EventBundleReceiver {
    fun onEvent(b: Bundle)
}
