// Stand-in for jp.welvimex.android.pdfium (PDFium, native): a failure opening a PDF document.
package jp.welvimex.android.pdfium;

public class InvalidPasswordException extends Exception {
    public InvalidPasswordException(String message) {
        super(message);
    }
}
