// Stand-in for jp.welvimex.android.pdfium (PDFium, native): the block reader a document is read through.
package jp.welvimex.android.pdfium;

public interface DocumentLoader {
    void close();

    int getBlock(byte[] buffer, long position, int size);

    long getFileLength();
}
