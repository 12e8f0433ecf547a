package device

import android.os.Handler
import android.os.Looper
import jp.welvimex.android.mars.core.FileProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/**
 * Stand-in for the Mars engine's native renderer (ViewerCore's natives; the Chromium-based library is
 * absent and not rebuilt). robolectric.properties instruments jp.welvimex.android.mars, so every native
 * call not here gets its default answer (nothing drawn, nothing reported). Here: a context handle; an
 * opened container reports one page per spine item (read through the engine's FileProvider); showing
 * a page reports that page as the one being read; a tap's hit test finds nothing under the finger.
 * Reports go back through onUpdateStates, as the native side's state updates do, followed by the
 * spread's page link (message tag 13: the page's location as `spine-index:N`, read back by
 * getCurrentLocation for bookmarks and progress).
 */
@Implements(className = "jp.welvimex.android.mars.core.ViewerCore", isInAndroidSdk = false)
class ShadowViewerCore {
    @RealObject
    private lateinit var core: Any
    private var pageCount = 0

    @Implementation
    protected fun nativeCreateContext(density: Float): ByteArray = ByteArray(8)

    @Implementation
    protected fun nativeOpenContainerViaApi(context: ByteArray?, provider: FileProvider, mode: Int, reserved: Int,
                                            pageIndex: Int, pageOffset: Int, limitPage: Int, fallbackPage: Int) {
        val container = provider.getInputStream("META-INF/container.xml")?.use { String(it.readBytes()) } ?: return
        val opf = Regex("full-path=\"([^\"]+)\"").find(container)?.groupValues?.get(1) ?: return
        val pack = provider.getInputStream(opf)?.use { String(it.readBytes()) } ?: return
        // Laid out, pages still being counted (the analysis starts), then counted (it finishes).
        report(pageIndex)
        pageCount = Regex("<itemref\\b").findAll(pack).count()
        report(pageIndex)
    }

    @Implementation
    protected fun nativeShowPage(context: ByteArray?, callbackKey: Int, page: Int) {
        if (pageCount > 0) report(page)
    }

    /** The hit test of a tap (command 14: request, x, y, radius) finds no link or image under the finger: message 7, then the end tag 0. */
    @Implementation
    protected fun nativeLoadBytecode(context: ByteArray?, bytecode: ByteArray, offset: Int, length: Int) {
        if (length < 17 || bytecode[offset] != 14.toByte()) return
        val message = byteArrayOf(7) + bytecode.copyOfRange(offset + 1, offset + 5) + byteArrayOf(0, 0)
        Handler(Looper.getMainLooper()).post {
            ReflectionHelpers.callInstanceMethod<Any>(core, "onHandleMessages", from(ByteArray::class.java, message))
        }
    }

    /** The state update the native side sends: layout ready (state 5), the page count, the page being read. */
    private fun report(page: Int) {
        val current = page.coerceIn(0, maxOf(pageCount - 1, 0))
        var flags = 1
        if (current == 0) flags = flags or 0x40 else flags = flags or 0x4000
        if (current == pageCount - 1) flags = flags or 0x80 else flags = flags or 0x8000
        val ints = intArrayOf(flags, pageCount, pageCount, pageCount, current, current, -1, 0, 0, current, current, -1, -1)
        Handler(Looper.getMainLooper()).post {
            val args = listOf(from(Byte::class.javaPrimitiveType, 4.toByte())) +
                    ints.map { from(Int::class.javaPrimitiveType, it) } +
                    (0 until 3).flatMap { listOf(from(Float::class.javaPrimitiveType, 1f), from(Float::class.javaPrimitiveType, 1f),
                            from(Float::class.javaPrimitiveType, 1f), from(Int::class.javaPrimitiveType, 0),
                            from(Int::class.javaPrimitiveType, 0), from(Int::class.javaPrimitiveType, 0)) }
            ReflectionHelpers.callInstanceMethod<Any>(core, "onUpdateStates", *args.toTypedArray())
            ReflectionHelpers.callInstanceMethod<Any>(core, "onHandleMessages", from(ByteArray::class.java, spreadLink(current)))
        }
    }

    /** Message 13 (SpreadLinkHandler): spread 0, a present first page (offsets, URL, text, label), an absent second; then 0 (end). */
    private fun spreadLink(current: Int): ByteArray = java.io.ByteArrayOutputStream().also { bytes ->
        java.io.DataOutputStream(bytes).apply {
            writeByte(13); writeInt(0)
            writeBoolean(true); writeInt(current); writeInt(current)
            listOf("", "spine-index:${current + 1}", "page-${current + 1}").forEach { writeShort(it.toByteArray().size); write(it.toByteArray()) }
            writeBoolean(false)
            writeByte(0)
        }
    }.toByteArray()
}
