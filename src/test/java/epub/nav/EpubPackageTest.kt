/*
 * Checks EpubBook's manifest reading against a small unpacked book written into a temporary
 * folder. The anonymous EpubBook serves every path from that folder, so getManifest follows
 * container.xml to OEBPS/content.opf and from there to the nav document. The test checks the spine
 * pages with their spread flags, the reading direction, and the table of contents taken from the
 * toc nav.
 */
package epub.nav

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.InputStream

/** An unpacked EPUB 3 read the way the reader reads it: container.xml → package → spine and nav. */
@RunWith(RobolectricTestRunner::class)
class EpubPackageTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Creates parent folders first, since paths such as META-INF/container.xml name folders that
     * the temporary root lacks.
     */
    private fun write(root: File, path: String, text: String) =
        File(root, path).apply { parentFile!!.mkdirs() }.writeText(text)

    @Test
    fun spineItemsDirectionAndTableOfContentsComeFromThePackageAndNav() {
        val root = tmp.root
        write(root, "META-INF/container.xml", """<?xml version="1.0"?>
            <container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
              <rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles>
            </container>""")
        write(root, "OEBPS/content.opf", """<?xml version="1.0"?>
            <package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="id">
              <metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>T</dc:title><dc:date>2020-01-02</dc:date></metadata>
              <manifest>
                <item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>
                <item id="c1" href="text/c1.xhtml" media-type="application/xhtml+xml"/>
                <item id="snd" href="a.mp3" media-type="audio/mpeg"/>
                <item id="img" href="img/p2.jpg" media-type="image/jpeg"/>
              </manifest>
              <spine page-progression-direction="rtl">
                <itemref idref="c1"/>
                <itemref idref="snd"/>
                <itemref idref="img" linear="no"/>
              </spine>
            </package>""")
        write(root, "OEBPS/nav.xhtml", """<?xml version="1.0"?>
            <html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops"><body>
              <nav epub:type="landmarks"><ol><li><a href="text/c1.xhtml">Start</a></li></ol></nav>
              <nav epub:type="toc"><ol>
                <li><a href="text/c1.xhtml">Chapter 1</a>
                  <ol><li><a href="text/c1.xhtml#s2">Section 2</a></li></ol></li>
                <li><a href="img/p2.jpg">Picture</a></li>
              </ol></nav>
            </body></html>""")
        val book = object : EpubBook() {
            // Paths come relative to the book's root; a path that does not exist throws
            // FileNotFoundException from inputStream.
            override fun openStream(path: String): InputStream = File(root, path).inputStream()
            override fun getContentSize(path: String): Long = File(root, path).length()
            override fun close() {}
        }

        // Fails the test at once if no manifest is produced.
        val manifest = book.getManifest()!!

        // The audio itemref has no supported manifest item and is dropped; the rest keep spine order.
        val pages = manifest.getPageItems()
        // Paths resolve against the package's folder: text/c1.xhtml under OEBPS/content.opf
        // becomes OEBPS/text/c1.xhtml. The linear="no" image stays in the list.
        assertEquals(listOf("OEBPS/text/c1.xhtml", "OEBPS/img/p2.jpg"), pages.map { it.getResource().getPath() })
        assertEquals(listOf(true, false), pages.map { it.isSpread() })
        // Expected from the spine's page-progression-direction="rtl".
        assertEquals(ProgressionDirection.RIGHT_TO_LEFT, manifest.getDirection())

        // Only the toc nav is listed, its entries in document order with their nesting level.
        val toc = manifest.getItems().map { it as Indexed }
        // The landmarks nav's Start entry must not appear, even though it links the same chapter.
        assertEquals(listOf("Chapter 1", "Section 2", "Picture"), toc.map { it.title() })
        // Hrefs keep their fragment and resolve against the nav's folder, OEBPS.
        assertEquals(listOf("OEBPS/text/c1.xhtml", "OEBPS/text/c1.xhtml#s2", "OEBPS/img/p2.jpg"), toc.map { it.href().toString() })
        // Section 2 sits in the ol inside Chapter 1's li, so its level is 1; top-level entries are
        // 0.
        assertEquals(listOf(0, 1, 0), toc.map { it.getIndex() })
    }
}
