/*
 * SAX handler for the container file. It adds a RootFile for each package rootfile element and
 * sets the book's link-fix flag from converter comments. It needs a namespace-aware parser that
 * has this handler set as its lexical handler, and book.entries must already exist.
 */
package epub.nav;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public final class ContainerHandler extends DefaultHandler2 {

  public final EpubBook book;

  public ContainerHandler(EpubBook book) {
    this.book = book;
  }

  @Override
  public final void comment(char[] ch, int start, int length) throws SAXException {
    super.comment(ch, start, length);
    String comment = new String(ch, start, length);
    // Each comment overwrites the flag, so the last one decides. Characters 20 to 27 are the eight
    // digits after " Converter: release_"; release_19999999 sets the flag true and
    // release_30000000 sets it false.
    book.needsLinkFix =
        comment.matches(" Converter: release_[1-9][0-9]{7} .*") &&
            Integer.parseInt(comment.substring(20, 28)) <= 20121122;
  }

  @Override
  public final void startElement(String uri, String localName, String qName,
      Attributes attributes) throws SAXException {
    super.startElement(uri, localName, qName, attributes);
    if (uri.equals("urn:oasis:names:tc:opendocument:xmlns:container") &&
        localName.equals("rootfile")) {
      String fullPath = attributes.getValue("full-path");
      String mediaType = attributes.getValue("media-type");
      if (fullPath != null && mediaType != null &&
          mediaType.equals("application/oebps-package+xml")) {
        String xmlns = "http://www.w3.org/XML/1998/namespace";
        String id = attributes.getValue(xmlns, "id");
        book.entries.add(book.new RootFile(id, fullPath));
      }
    }
  }

}
