/*
 * Serves book resources by path from an EpubBook, returning null when a file is absent. When the
 * book has the link-fix flag set, each path ending in xhtml is read in full. If the page has an
 * alternate stylesheet link but no plain one, its first alternate link becomes a plain one. The
 * text is then served from memory as UTF-8 bytes.
 */
package epub.nav;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.welvimex.android.mars.core.FileProvider;
import app.bookreader.ConsumeListener;

public final class BookFileProvider implements FileProvider {

  public final EpubBook book;

  public BookFileProvider(EpubBook book, ConsumeListener listener) {
    this.book = book;
  }

  @Nullable
  @Override
  public final InputStream getInputStream(@NonNull String s) throws IOException {
    InputStream in = null;
    try {
      in = book.openStream(s);
      // Turn an alternate stylesheet link into a plain one for old converter output
      if (book.needsLinkFix && s.endsWith("xhtml")) {
        // Lines are rejoined with "\n", so every line ending becomes "\n" and the text always ends
        // with one.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        for (; ; ) {
          String line = reader.readLine();
          if (line == null) {
            break;
          }
          sb.append(line);
          sb.append("\n");
        }
        try {
          reader.close();
        } catch (IOException ignored) {
        }
        String content = sb.toString();
        // Example: <link rel="alternate stylesheet" becomes <link rel="stylesheet"; a page that
        // already has a plain link is left as it is.
        if (!EpubBook.STYLESHEET_LINK.matcher(content).find() &&
            EpubBook.ALTERNATE_STYLESHEET_LINK.matcher(content).find()) {
          content = content.replaceFirst(EpubBook.ALTERNATE_STYLESHEET_LINK.pattern(),
              "<link rel=\"stylesheet\"");
        }
        in = new ByteArrayInputStream(content.getBytes("UTF-8"));
      }
    } catch (FileNotFoundException e) {
      return null;
    }
    return in;
  }

  @Override
  public final long getContentSize(@NonNull String s) {
    return book.getContentSize(s);
  }

  @Override
  public final boolean isScrambled(@NonNull String name) {
    String file = name.toLowerCase();
    // True for names ending in .jpg or .jpeg in any letter case, such as COVER.JPEG.
    return file.matches("^.*\\.jpe?g$");
  }

}
