// Stand-in for java.io.BufferedReader under the renamed name reader.ContentReader: the buffered
// character reader that app.epub hands to its XML pull parsers.
package reader;

import java.io.BufferedReader;
import java.io.Reader;

public final class ContentReader extends BufferedReader {
    public ContentReader(Reader in) {
        super(in);
    }
}
