/*
 * Gives Retrofit's platform a default callback executor, so callbacks from enqueued calls run on
 * the Android main looper under Robolectric.
 */
package device

import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

/**
 * Retrofit as on a device: on Android (java.vm.name "Dalvik") Retrofit hands call results to the main
 * thread; on the JVM its platform has no callback executor and results arrive on OkHttp's threads,
 * where the callers' view updates throw. Registered for every run and test in robolectric.properties.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
class ShadowRetrofitPlatform {
    /**
     * Each callback is posted rather than run inline, so it runs only when the main looper next
     * processes its queue.
     */
    @Implementation
    protected fun defaultCallbackExecutor(): Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}
