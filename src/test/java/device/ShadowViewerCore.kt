/*
 * Simulates the reader core's native side under Robolectric, working from the book's own files.
 * Opening reads container.xml, the package and its spine through the supplied FileProvider, then
 * posts the direction, page-count and state messages. Showing a page, navigation commands and taps
 * all lead to report, which records the current page and posts onUpdateStates, the spread link and
 * onLoadAdjacentSpread. Every reply is posted to the main looper and invoked on the real core by
 * reflection, so no reply arrives inside the native call that caused it. The open call sets
 * provider, spine and pageCount, and every later call reads them.
 */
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
import java.net.URI
import java.nio.ByteBuffer

/**
 * Stand-in for the Mars engine's native renderer (ViewerCore's natives; the Chromium-based library is
 * absent and not rebuilt). robolectric.properties instruments jp.welvimex.android.mars, so every native
 * call not here gets its default answer (nothing drawn, nothing reported). Here: a context handle; an
 * opened container reports its reading direction (the spine's page-progression-direction, message 6)
 * and one page per spine item (read through the engine's FileProvider); showing a page, or a
 * navigation command to an href or spine item, reports that page as the one being read. The command
 * stream is read as a core reads it: int options (command 1) are kept in [options] as applied (4: the
 * font size), and a tap's hit test (commands 14, 15) lays the shown page's blocks (its XHTML's
 * headings and paragraphs) evenly down the screen and answers the link in the block under the finger
 * (message 10, the href from the book's root) or nothing (message 7).
 * Reports go back through onUpdateStates, as the native side's state updates do, followed by the
 * spread's page link (message tag 13: the page's location as `spine-index:N`, read back by
 * getCurrentLocation for bookmarks and progress). Once it has counted the pages it reports them as
 * the page-count cache (message 19: pages per spine item for this screen's layout); an opening
 * whose StoredPageCountsCacheProvider (MarsView.setPageCountCaches) holds counts for this screen
 * takes them from there instead of counting.
 */
@Implements(className = "jp.welvimex.android.mars.core.ViewerCore", isInAndroidSdk = false)
class ShadowViewerCore {
    /**
     * The instrumented core object. Reflection calls onHandleMessages, onUpdateStates and
     * onLoadAdjacentSpread on it, and reads its pageCountsCacheProvider field.
     */
    @RealObject
    private lateinit var core: Any
    /**
     * Zero until a container opens; while it is zero, nativeShowPage reports nothing.
     */
    private var pageCount = 0
    /**
     * Index of the page last reported, already clamped; linkAt reads it to find the shown
     * document.
     */
    private var page = 0
    private var provider: FileProvider? = null
    /** The spine's documents, as paths from the book's root. */
    private var spine = emptyList<String>()
    /** The int options (command 1) as the core applies them, by option (4: the font size). */
    val options = HashMap<Int, Int>()

    @Implementation
    protected fun nativeCreateContext(density: Float): ByteArray = ByteArray(8)

    @Implementation
    protected fun nativeOpenContainerViaApi(context: ByteArray?, provider: FileProvider, mode: Int, reserved: Int,
                                            progression: Int, layout: Int, limitPage: Int, fallbackPage: Int) {
        this.provider = provider
        // A missing file or an unmatched pattern ends the open silently: no direction, count or
        // state report is posted.
        val container = read("META-INF/container.xml") ?: return
        val opf = Regex("full-path=\"([^\"]+)\"").find(container)?.groupValues?.get(1) ?: return
        val pack = read(opf) ?: return
        // Maps each manifest id to its href; the order of attributes within a tag does not matter.
        val hrefs = Regex("<item\\b[^>]*>").findAll(pack).associate { attribute(it.value, "id") to attribute(it.value, "href") }
        // Every itemref is kept in spine order, including linear="no" ones. Hrefs resolve against
        // the package path: with OEBPS/content.opf, text/c1.xhtml becomes OEBPS/text/c1.xhtml. An
        // idref missing from the manifest makes the open throw.
        spine = Regex("<itemref\\b[^>]*>").findAll(pack).map { URI(opf).resolve(hrefs[attribute(it.value, "idref")]!!).toString() }.toList()
        // The direction byte is 0 when the package text contains page-progression-direction="rtl"
        // anywhere and 1 otherwise, followed by the closing 0 that every posted message carries.
        post(byteArrayOf(6, if ("page-progression-direction=\"rtl\"" in pack) 0 else 1, 0))
        // Laid out, pages still being counted (the analysis starts), then counted or read from the
        // cache (it finishes).
        report(0)
        // The report before this line still carries the old pageCount, which is 0 on a fresh core.
        // Counting gives one page per spine item, and the cache message is posted only when
        // counting, never when the stored cache supplied the count.
        pageCount = cachedPageCount() ?: spine.size.also { post(pageCache(it)) }
        report(0)
    }

    @Implementation
    protected fun nativeShowPage(context: ByteArray?, callbackKey: Int, page: Int) {
        // The callback waits for the page to settle (message 20: its key, deferred).
        if (callbackKey != 0) post(byteArrayOf(20) + ByteBuffer.allocate(4).putInt(callbackKey).array() + 1 + 0)
        // report clamps the page: on a 3-page book, showPage(7) reports page 2. The callback
        // message above is posted even when no pages are known.
        if (pageCount > 0) report(page)
    }

    @Implementation
    protected fun nativeLoadBytecode(context: ByteArray?, bytecode: ByteArray, offset: Int, length: Int) {
        // Only the slice given by offset and length is parsed; each command is an opcode byte
        // followed by its operands.
        val input = ByteBuffer.wrap(bytecode, offset, length)
        while (input.hasRemaining()) {
            when (val command = input.get().toInt()) {
                // An option id byte, then an int value; a later command for the same id overwrites
                // the earlier value.
                1 -> options[input.get().toInt()] = input.int
                14, 15 -> {
                    val request = input.int
                    // The operands after the request int are an int that is skipped, the float y
                    // and 4 more bytes; only y is used, and the position moves past all 12 bytes.
                    val y = input.getFloat(input.position() + 4).also { input.position(input.position() + 12) }
                    val link = linkAt(y)
                    // A hit posts message 10 with the link as a length-prefixed string. A miss
                    // posts message 7 with the request id and two zero bytes.
                    post(if (link != null) byteArrayOf(10) + text(link) + 0 else byteArrayOf(7) + ByteBuffer.allocate(4).putInt(request).array() + 0 + 0)
                }
                25 -> {
                    // The kind byte picks the operands. Kind 0 carries an index and a string, and
                    // kind 4 an index and an int. Kind 3 carries an href: its fragment is dropped,
                    // and it is matched against the spine by full path or path suffix, so
                    // "c1.xhtml#s2" finds OEBPS/text/c1.xhtml. Any other kind reads a string and
                    // targets nothing.
                    val target = when (input.get().toInt()) {
                        0 -> input.int.also { text(input) }
                        4 -> input.int.also { input.int }
                        3 -> text(input).substringBefore('#').let { href -> spine.indexOfFirst { it == href || it.endsWith("/$href") } }
                        else -> { text(input); -1 }
                    }
                    // Skips the command's last byte.
                    input.get()
                    // Out-of-range targets, including -1 for an href that matched nothing, are
                    // ignored rather than clamped.
                    if (target in 0 until pageCount) report(target)
                }
                in 8..13 -> { input.int; input.position(input.position() + 4 + 16 * input.getInt(input.position())) }
                // Commands 8 to 13 above skip an int, then a counted list of 16-byte entries;
                // command 23 skips a byte and a string.
                23 -> { input.get(); text(input) }
                // These commands carry only a string, which is read and dropped. Any other opcode
                // is skipped by its length in SIZES; an opcode missing from SIZES ends parsing of
                // the rest of the stream, since its length is unknown.
                56, 57, 60 -> text(input)
                else -> input.position(input.position() + (SIZES[command] ?: return))
            }
        }
    }

    /** The link in the block of the shown page under y (the page's blocks share the screen's height evenly), from the book's root. */
    private fun linkAt(y: Float): String? {
        // Uses the last reported page; before any report, page 0 is used.
        val path = spine.getOrNull(page) ?: return null
        // Blocks are h1 to h6, p and li elements in source order, each matched up to the next
        // closing tag of the same name.
        val blocks = Regex("<(h[1-6]|p|li)\\b.*?</\\1>", RegexOption.DOT_MATCHES_ALL).findAll(read(path) ?: return null).toList()
        val height = RuntimeEnvironment.getApplication().resources.displayMetrics.heightPixels
        // Example: 4 blocks on a 2000-pixel screen and a tap at y 1250 give 1250 * 4 / 2000 = 2.5,
        // so block 2. A y beyond the screen finds no block and so no link.
        val block = blocks.getOrNull((y * blocks.size / height).toInt())?.value ?: return null
        // Only the block's first href is used, resolved against the page's path: "c2.xhtml#n" in
        // OEBPS/text/c1.xhtml gives OEBPS/text/c2.xhtml#n.
        return Regex("href=\"([^\"]+)\"").find(block)?.let { URI(path).resolve(it.groupValues[1]).toString() }
    }

    /**
     * Null when no provider is set yet or when the provider gives no stream; the stream is closed
     * after reading.
     */
    private fun read(path: String): String? = provider?.getInputStream(path)?.use { String(it.readBytes()) }

    /**
     * Returns the first attribute in the tag with that name, or null when there is none.
     */
    private fun attribute(tag: String, name: String) = Regex("\\b$name=\"([^\"]*)\"").find(tag)?.groupValues?.get(1)

    /** A string of the command stream: its length (int), then UTF-8 bytes. */
    private fun text(input: ByteBuffer): String = String(ByteArray(input.int).also { input.get(it) })

    /** A string of a message: its length (unsigned short), then UTF-8 bytes. */
    private fun text(value: String): ByteArray = value.toByteArray().let { byteArrayOf((it.size shr 8).toByte(), it.size.toByte()) + it }

    /**
     * Messages reach the core's onHandleMessages later, on the main looper, in the order they were
     * posted alongside report's posts.
     */
    private fun post(message: ByteArray) = Handler(Looper.getMainLooper()).post {
        ReflectionHelpers.callInstanceMethod<Any>(core, "onHandleMessages", from(ByteArray::class.java, message))
    }

    /**
     * Read anew on each use, so pageCache and cachedPageCount see the display's current size.
     */
    private val screen get() = RuntimeEnvironment.getApplication().resources.displayMetrics

    /**
     * Message 19 (PageCacheReader), then 0: one entry, this screen's layout (its size; the other
     * layout values as PageCacheParser reads them when absent) with one page for each spine item.
     */
    private fun pageCache(items: Int): ByteArray = java.io.ByteArrayOutputStream().also { bytes ->
        java.io.DataOutputStream(bytes).apply {
            // The message holds one entry. Its fields must follow the order the cache reader
            // expects, and the values other than the screen size are the same for every screen.
            writeByte(19); writeInt(1)
            writeInt(0); writeByte(1); writeInt(screen.widthPixels); writeInt(screen.heightPixels); writeInt(10)
            writeByte(0); writeByte(0); writeByte(1); writeInt(16); writeByte(0); writeFloat(-1f); writeByte(0)
            listOf(24, 24, 10, 10).forEach(::writeInt)
            writeShort(0); writeShort(0)
            // One count per spine item: three items write 3, then 1, 1, 1, so the total is
            // spine.size.
            writeInt(items); repeat(items) { writeInt(1) }
            // Closing byte of the message.
            writeByte(0)
        }
    }.toByteArray()

    /** The pages the stored caches (as StoredPageCountsCacheProvider.writeCaches lays them out) give this screen's layout, or null. */
    private fun cachedPageCount(): Int? {
        val provider = ReflectionHelpers.getField<Any>(core, "pageCountsCacheProvider")
        val buffer = ReflectionHelpers.callInstanceMethod<ByteBuffer?>(provider, "fetchStoredPageCountCaches") ?: return null
        // flip reads from the start of the fetched buffer up to its current position, so the
        // buffer must arrive positioned at the end of its data.
        buffer.flip()
        repeat(buffer.int) {
            buffer.position(buffer.position() + 8) // page index, source type
            val size = listOf(buffer.int, buffer.int)
            buffer.position(buffer.position() + 42) // offset .. bottom
            // Each of the two is an int length followed by that many bytes.
            repeat(2) { buffer.position(buffer.int + buffer.position()) } // title, summary
            val pages = IntArray(buffer.int) { buffer.int }
            // The first entry whose width and height equal this screen's is used, and its counts
            // are summed: 3, 5 and 2 give 10 pages. Other entries are skipped.
            if (size == listOf(screen.widthPixels, screen.heightPixels)) return pages.sum()
        }
        // With no match, the open counts pages from the spine and posts a fresh cache.
        return null
    }

    /**
     * The state update the native side sends: layout ready (state 5), the page count, the page being read;
     * then the spread's page link, and the spreads beside it loaded (onLoadAdjacentSpread: the view lays
     * its pages out again).
     */
    private fun report(page: Int) {
        // Clamps into 0..pageCount-1, or to 0 when there are no pages: report(9) with 4 pages
        // records 3.
        val current = page.coerceIn(0, maxOf(pageCount - 1, 0))
        this.page = current
        var flags = 1
        // Sets 0x40 on the first page and 0x4000 otherwise; the next line sets 0x80 or 0x8000 for
        // the last page in the same way. With one page, both 0x40 and 0x80 are set. With no pages,
        // current 0 never equals -1, so 0x8000 is set.
        if (current == 0) flags = flags or 0x40 else flags = flags or 0x4000
        if (current == pageCount - 1) flags = flags or 0x80 else flags = flags or 0x8000
        // Thirteen ints passed by position after the leading byte 4: the page count fills three
        // slots and current fills four.
        val ints = intArrayOf(flags, pageCount, pageCount, pageCount, current, current, -1, 0, 0, current, current, -1, -1)
        Handler(Looper.getMainLooper()).post {
            // The argument types must match onUpdateStates exactly, because ReflectionHelpers
            // looks the method up by them: a byte, 13 ints, then three groups of three floats and
            // three ints.
            val args = listOf(from(Byte::class.javaPrimitiveType, 4.toByte())) +
                    ints.map { from(Int::class.javaPrimitiveType, it) } +
                    (0 until 3).flatMap { listOf(from(Float::class.javaPrimitiveType, 1f), from(Float::class.javaPrimitiveType, 1f),
                            from(Float::class.javaPrimitiveType, 1f), from(Int::class.javaPrimitiveType, 0),
                            from(Int::class.javaPrimitiveType, 0), from(Int::class.javaPrimitiveType, 0)) }
            ReflectionHelpers.callInstanceMethod<Any>(core, "onUpdateStates", *args.toTypedArray())
            // The spread link and the adjacent-spread load run in the same posted task, right
            // after the state update, so no other message can come between them.
            ReflectionHelpers.callInstanceMethod<Any>(core, "onHandleMessages", from(ByteArray::class.java, spreadLink(current)))
            ReflectionHelpers.callInstanceMethod<Any>(core, "onLoadAdjacentSpread")
        }
    }

    /** Message 13 (SpreadLinkHandler): spread 0, a present first page (offsets, URL, text, label), an absent second; then 0 (end). */
    private fun spreadLink(current: Int): ByteArray = java.io.ByteArrayOutputStream().also { bytes ->
        java.io.DataOutputStream(bytes).apply {
            writeByte(13); writeInt(0)
            // The first page's two ints are both the current index.
            writeBoolean(true); writeInt(current); writeInt(current)
            // Each string is a short length followed by its bytes: index 1 gives "",
            // "spine-index:2" and "page-2".
            listOf("", "spine-index:${current + 1}", "page-${current + 1}").forEach { writeShort(it.toByteArray().size); write(it.toByteArray()) }
            // The spread has no second page.
            writeBoolean(false)
            writeByte(0)
        }
    }.toByteArray()

    /**
     * nativeLoadBytecode skips by these lengths; any opcode that is neither handled there nor
     * listed here stops parsing.
     */
    companion object {
        /** Bytes after the opcode of the fixed-size commands that MarsView and ViewerCore write. */
        private val SIZES = mapOf(2 to 0, 3 to 0, 6 to 0, 7 to 0, 19 to 0, 21 to 0, 22 to 0, 37 to 0, 52 to 0, 62 to 0, 38 to 1, 59 to 2,
                5 to 4, 28 to 4, 46 to 4, 47 to 4, 48 to 4, 49 to 4, 50 to 4, 51 to 4, 53 to 4,
                33 to 5, 34 to 5, 44 to 5, 54 to 5, 63 to 5, 4 to 9, 36 to 16, 45 to 16, 18 to 17)
    }
}
