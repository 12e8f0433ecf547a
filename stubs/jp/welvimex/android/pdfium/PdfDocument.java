// Stand-in for jp.welvimex.android.pdfium.PdfDocument (PDFium, native): reads the file through the
// loader, checks the PDF header, counts the page objects and takes the first MediaBox as the page
// size; it draws no PDF content (render paints the area white).
package jp.welvimex.android.pdfium;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.texture.Size;

public final class PdfDocument {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern MEDIA_BOX =
            Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    /** The native document handle. */
    public final NativeDocument nativeDocument = new NativeDocument();
    public final int pageCount;
    private final Size pageSize;

    public PdfDocument(DocumentLoader loader) throws BrokenDocumentException {
        final byte[] data = new byte[(int) loader.getFileLength()];
        // The whole file is read with one getBlock call at open, whereas PDFium asks the loader
        // for blocks as it needs them.
        loader.getBlock(data, 0, data.length);
        final String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-"))
            throw new BrokenDocumentException("not a PDF file");
        int pages = 0;
        for (Matcher m = PAGE.matcher(text); m.find(); )
            pages++;
        pageCount = pages;
        final Matcher box = MEDIA_BOX.matcher(text);
        pageSize = box.find()
                ? new Size(Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                        Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2))))
                : null;
    }

    /** The size of the first page in points, or null when the file declares none. */
    public Size getPageSize() {
        return pageSize;
    }

    /** Draws the page into {@code area} of {@code bitmap}. */
    public void render(Bitmap bitmap, Rect area) {
        final Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(area);
        canvas.drawColor(Color.WHITE);
    }

    public static final class NativeDocument {
        /** Checks that the native document is still open (always, here). */
        public void y() {
        }
    }
}
