/*
 * Runs one of three deferred actions chosen by kind, casting target and argument to the types that
 * action needs, so a mismatched pair throws ClassCastException when run. Kind 1 passes a path to a
 * BufferedEncryptedContentSource's pathCallback, kind 2 passes a font face to a settings
 * fragment's listener, and any other value completes a LazyProvider with a Provider.
 */
package app.webview

import app.content2.BufferedEncryptedContentSource
import app.epub.viewer.SettingsFragmentHost
import app.provider.LazyProvider
import app.provider.Provider
import com.talbeza.android.publus.epub.EpubViewerSettingRepository

internal class SwitchTaskRunnable(
    private val kind: Int,
    private val target: Any,
    private val argument: Any
) : Runnable {
    @Override
    override fun run() {
        when (kind) {
            1 -> {
                val reader = target as BufferedEncryptedContentSource
                val path = argument as String
                reader.pathCallback?.invoke(path)
            }
            2 -> {
                val opener = target as SettingsFragmentHost.SettingsFragment
                val fontFace = argument as EpubViewerSettingRepository.FontFace
                opener.onFontFaceChangedListener?.onFontFaceChanged(fontFace)
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val latch = target as LazyProvider<Any?>
                @Suppress("UNCHECKED_CAST")
                val content = argument as Provider<Any?>
                // The once-only check reads current before taking the lock.
                if (latch.current !== LazyProvider.UNSET) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                // 保留中の通知先を取り出し、提供元を差し替える
                val sink = synchronized(latch) {
                    val pending = latch.sink
                    latch.sink = null
                    latch.current = content
                    pending
                }
                sink.onProvided(content)
            }
        }
    }
}
