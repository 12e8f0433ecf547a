/*
 * Source giving an optional name and an input stream, either of which may be null.
 */
package app.bookreader;

import androidx.annotation.Nullable;

import java.io.InputStream;

public interface StreamSource {

    @Nullable
    String getName();

    @Nullable
    InputStream openStream();
}
