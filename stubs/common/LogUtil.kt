// Stand-in for datatransport's Logging (runtime.logging.Logging) merged into app/data/realm/BackendTask.
package common

import android.util.Log

object LogUtil {
    fun tag(tag: String): String = "TRuntime.$tag"

    fun debug(tag: String, format: String, arg: Any?) {
        Log.d(tag(tag), String.format(format, arg))
    }
}
