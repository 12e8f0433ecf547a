/*
 * Creates asynchronous Handlers, choosing how to create them by API level, and builds one for the
 * main looper when the object is first initialised.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.annotation.VisibleForTesting

/**
 * Factory class for creating a [Handler] that used on main thread.
 */
public object MainHandlerFactory {

    /**
     * main thread用Handlerを保持する。生成に失敗した場合はnull.
     */
    private val mainHandlerHolder: d6.b_2? = runCatching {
        // runCatching turns any failure while creating the handler or its holder into a null
        // holder, instead of failing object initialisation.
        d6.a_2(createMainHandler(Looper.getMainLooper()))
    }.getOrNull()


    @Volatile
    private var choreographer: Choreographer? = null


    /**
     * Create an asynchronous handler for the given looper.
     */
    @JvmStatic
    @VisibleForTesting
    public fun createMainHandler(looper: Looper): Handler {
        // Handler.createAsync is available from API 28, so the reflective lookup is used only on
        // those levels.
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Handler.createAsync をリフレクションで呼び出す
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler

        } else {
            // 非公開コンストラクタ(Looper, Callback, async)で非同期Handlerを生成する。無ければ通常のHandler。
            val constructor = try {
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
            } catch(e: NoSuchMethodException) {
                // A missing constructor returns a plain synchronous Handler; any other reflection
                // error on either path propagates to the caller.
                return Handler(looper)
            }
            return constructor.newInstance(looper, null, true)
        }
    }

}
