// Stand-in for jp.welvimex.android.pdfium (PDFium, native): a failure opening a PDF document.
package jp.welvimex.android.pdfium;

public class BrokenDocumentException extends Exception {
    public BrokenDocumentException(String message) {
        super(message);
    }
}
