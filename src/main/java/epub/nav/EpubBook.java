/*
 * Reads an EPUB's container file through openStream to find the package root files. It then builds
 * an XmlBookSource for the first one and keeps it as the manifest. The same SAX pass sets
 * needsLinkFix, which BookFileProvider uses to rewrite alternate stylesheet links.
 */
package epub.nav;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public abstract class EpubBook implements BookSource, StreamOpener {

  /**
   * Both patterns allow any whitespace around the equals sign and inside the quotes, as in <link
   * rel = " stylesheet ".
   */
  public static final Pattern STYLESHEET_LINK =
      Pattern.compile("<link\\s+rel\\s*=\\s*\\\"\\s*stylesheet\\s*\\\"",
          Pattern.DOTALL);

  public static final Pattern ALTERNATE_STYLESHEET_LINK =
      Pattern.compile("<link\\s+rel\\s*=\\s*\\\"\\s*(alternate)\\s+stylesheet"
              + "\\s*\\\"",
          Pattern.DOTALL);

  /**
   * null means the container file has not been read yet; loadManifest fills it.
   */
  public ArrayList<RootFile> entries = null;

  // Set by ContainerHandler for converter releases up to 20121122.
  public boolean needsLinkFix = false;

  public int mode = 2;

  @NonNull
  public ProgressionDirection direction = ProgressionDirection.LEFT_TO_RIGHT;

  @Nullable
  public final Manifest loadManifest() {
    // The container file is read only once: if reading or parsing fails, entries stays an empty
    // list and every later call returns null without retrying.
    if (entries == null) {
      entries = new ArrayList<>();
      InputStream content = null;
      try {
        content = openStream("META-INF/container.xml");
        ContainerHandler parser = new ContainerHandler(this);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        SAXParser sp;
        try {
          sp = spf.newSAXParser();
          // Turning off external entities is best effort; a parser that lacks the feature keeps
          // going.
          try {
            // container.xml never needs external entities
            sp.getXMLReader().setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            sp.getXMLReader().setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
          } catch (SAXException ignored) {
          }
          // Registering the handler as lexical handler is what lets its comment callback see
          // converter comments.
          sp.getXMLReader().setProperty(
              "http://xml.org/sax/properties/lexical-handler", parser);
          sp.parse(content, parser);
        } catch (ParserConfigurationException e) {
          throw new Error(e);
        } catch (SAXException ignored) {
        }
      } catch (IOException ignored) {
      } finally {
        if (content != null) {
          try {
            content.close();
          } catch (IOException ignored) {
          }
        }
      }
    }
    if (entries.isEmpty()) {
      return null;
    }
    try {
      RootFile e = entries.get(0);
      if (e.parsed == null) {
        // Only the first root file is used. Its XmlBookSource is kept once built, while an
        // IOException leaves it unset so the next call tries again.
        e.parsed = new XmlBookSource(this, e.fullPath);
      }
      return e.parsed;
    } catch (IOException e) {
    }
    return null;
  }

  public abstract long getContentSize(@NonNull String path);

  @Override
  @Nullable
  public final Manifest getManifest() {
    return loadManifest();
  }

  public final class RootFile {

    public final String fullPath;
    public XmlBookSource parsed;

    public RootFile(String id, String fullPath) {
      this.fullPath = fullPath;
    }

  }

}
