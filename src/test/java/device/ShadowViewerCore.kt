package device

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the Mars engine's native renderer (ViewerCore's natives; the Chromium-based library is
 * absent and not rebuilt). robolectric.properties instruments jp.welvimex.android.mars, so every other
 * native call gets its default answer (nothing drawn, nothing reported); this gives the one the engine
 * can't start without: a context handle.
 */
@Implements(className = "jp.welvimex.android.mars.core.ViewerCore", isInAndroidSdk = false)
class ShadowViewerCore {
    @Implementation
    protected fun nativeCreateContext(density: Float): ByteArray = ByteArray(8)
}
