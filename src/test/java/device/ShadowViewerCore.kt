package device

import android.os.Handler
import android.os.Looper
import jp.welvimex.android.mars.core.FileProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.nio.ByteBuffer

/**
 * Stand-in for the Mars engine's native renderer (ViewerCore's natives; the Chromium-based library is
 * absent and not rebuilt). robolectric.properties instruments jp.welvimex.android.mars, so every native
 * call not here gets its default answer (nothing drawn, nothing reported). Here: a context handle; an
 * opened container reports one page per spine item (read through the engine's FileProvider); showing
 * a page reports that page as the one being read; a tap's hit test finds nothing under the finger.
 * Reports go back through onUpdateStates, as the native side's state updates do, followed by the
 * spread's page link (message tag 13: the page's location as `spine-index:N`, read back by
 * getCurrentLocation for bookmarks and progress). Once it has counted the pages it reports them as
 * the page-count cache (message 19: pages per spine item for this screen's layout); an opening
 * whose StoredPageCountsCacheProvider (MarsView.setPageCountCaches) holds counts for this screen
 * takes them from there instead of counting.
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
        // Laid out, pages still being counted (the analysis starts), then counted or read from the
        // cache (it finishes).
        report(pageIndex)
        pageCount = cachedPageCount() ?: Regex("<itemref\\b").findAll(pack).count().also { post(pageCache(it)) }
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

    private fun post(message: ByteArray) = Handler(Looper.getMainLooper()).post {
        ReflectionHelpers.callInstanceMethod<Any>(core, "onHandleMessages", from(ByteArray::class.java, message))
    }

    private val screen get() = RuntimeEnvironment.getApplication().resources.displayMetrics

    /**
     * Message 19 (PageCacheReader), then 0: one entry, this screen's layout (its size; the other
     * layout values as PageCacheParser reads them when absent) with one page for each spine item.
     */
    private fun pageCache(items: Int): ByteArray = java.io.ByteArrayOutputStream().also { bytes ->
        java.io.DataOutputStream(bytes).apply {
            writeByte(19); writeInt(1)
            writeInt(0); writeByte(1); writeInt(screen.widthPixels); writeInt(screen.heightPixels); writeInt(10)
            writeByte(0); writeByte(0); writeByte(1); writeInt(16); writeByte(0); writeFloat(-1f); writeByte(0)
            listOf(24, 24, 10, 10).forEach(::writeInt)
            writeShort(0); writeShort(0)
            writeInt(items); repeat(items) { writeInt(1) }
            writeByte(0)
        }
    }.toByteArray()

    /** The pages the stored caches (as StoredPageCountsCacheProvider.writeCaches lays them out) give this screen's layout, or null. */
    private fun cachedPageCount(): Int? {
        val provider = ReflectionHelpers.getField<Any>(core, "pageCountsCacheProvider")
        val buffer = ReflectionHelpers.callInstanceMethod<ByteBuffer?>(provider, "fetchStoredPageCountCaches") ?: return null
        buffer.flip()
        repeat(buffer.int) {
            buffer.position(buffer.position() + 8) // page index, source type
            val size = listOf(buffer.int, buffer.int)
            buffer.position(buffer.position() + 42) // offset .. bottom
            repeat(2) { buffer.position(buffer.int + buffer.position()) } // title, summary
            val pages = IntArray(buffer.int) { buffer.int }
            if (size == listOf(screen.widthPixels, screen.heightPixels)) return pages.sum()
        }
        return null
    }

    /**
     * The state update the native side sends: layout ready (state 5), the page count, the page being read;
     * then the spread's page link, and the spreads beside it loaded (onLoadAdjacentSpread: the view lays
     * its pages out again).
     */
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
            ReflectionHelpers.callInstanceMethod<Any>(core, "onLoadAdjacentSpread")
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
