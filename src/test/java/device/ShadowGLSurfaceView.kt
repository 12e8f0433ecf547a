/*
 * Replays a GLSurfaceView's renderer calls on the main looper rather than on a GL thread.
 * setRenderer keeps the renderer and watches layout changes, which drive the surface callbacks and
 * the first frames. requestRender and queueEvent post to the same looper, so surface calls, events
 * and frames run in the order they were posted. The fields surface and framePending are shared by
 * the layout listener and requestRender.
 */
package device

import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.microedition.khronos.opengles.GL11

/**
 * Stand-in for GL drawing (a renderer: not rebuilt): a Robolectric shadow of GLSurfaceView (registered in
 * robolectric.properties) that calls the view's renderer as a device's GL thread does, here on the main looper: the
 * surface created once, then changed with the view's size at each layout that changes it, and a frame for each
 * requestRender (requests made before the frame runs share it); queued events run in order among them. Its GL object
 * draws nothing: it hands out texture and buffer ids (glGenTextures, glGenBuffers) and answers every other call with
 * nothing. Pause and resume are Robolectric's (they do nothing).
 */
@Implements(GLSurfaceView::class)
class ShadowGLSurfaceView : org.robolectric.shadows.ShadowGLSurfaceView() {
    @RealObject
    private lateinit var view: GLSurfaceView
    private lateinit var renderer: GLSurfaceView.Renderer
    private val main = Handler(Looper.getMainLooper())
    /**
     * Last size passed to the renderer. It is null until the first non-empty layout, and
     * requestRender does nothing while it is null.
     */
    private var surface: Pair<Int, Int>? = null
    /**
     * True from the moment a frame is posted until that frame starts, so at most one frame waits
     * in the queue.
     */
    private val framePending = AtomicBoolean()

    @Implementation
    protected fun setRenderer(renderer: GLSurfaceView.Renderer) {
        this.renderer = renderer
        view.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            val size = right - left to bottom - top
            // Zero-sized layouts, and layouts that keep the current size, are ignored: a relayout
            // at 1080x1920 after 1080x1920 posts nothing.
            if (size.first > 0 && size.second > 0 && size != surface) {
                // Read before surface is updated, so only the first accepted size calls
                // onSurfaceCreated.
                val created = surface != null
                surface = size
                main.post {
                    if (!created) renderer.onSurfaceCreated(gl, null)
                    renderer.onSurfaceChanged(gl, size.first, size.second)
                }
                // Called after surface is set and after the surface post, so the frame is queued
                // behind the surface calls.
                requestRender()
            }
        }
    }

    @Implementation
    protected fun requestRender() {
        if (surface != null && framePending.compareAndSet(false, true)) {
            // The flag is cleared before drawing, so a requestRender made inside onDrawFrame
            // queues one more frame.
            main.post { framePending.set(false); renderer.onDrawFrame(gl) }
        }
    }

    @Implementation
    protected fun queueEvent(event: Runnable) {
        main.post(event)
    }

    /**
     * The render mode is ignored: frames come only from requestRender and from size changes.
     */
    @Implementation
    protected fun setRenderMode(mode: Int) {
    }

    companion object {
        private val ids = AtomicInteger()

        /** GL ES 1.1 that draws nothing; glGen* fill the array from the offset with fresh ids. */
        private val gl = Proxy.newProxyInstance(GL11::class.java.classLoader, arrayOf(GL11::class.java)) { _, method, args ->
            if (method.name == "glGenTextures" || method.name == "glGenBuffers") {
                val names = args[1] as IntArray
                // The arguments are (count, array, offset): glGenTextures(2, a, 3) fills a[3] and
                // a[4] with the next two ids. Texture and buffer ids share one counter across all
                // views.
                for (i in 0 until args[0] as Int) names[args[2] as Int + i] = ids.incrementAndGet()
            }
            // A proxy must return non-null values for primitive return types, so boolean calls get
            // false and int calls get 0; void and object calls get null.
            when (method.returnType) {
                Boolean::class.javaPrimitiveType -> false
                Int::class.javaPrimitiveType -> 0
                else -> null
            }
        } as GL11
    }
}
