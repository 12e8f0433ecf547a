// Stand-in for jp.welvimex.android.pdfium (PDFium, native): a failure opening a PDF document.
package jp.welvimex.android.pdfium;

public class BrokenPageException extends Exception {
    public BrokenPageException(String message) {
        super(message);
    }
}
