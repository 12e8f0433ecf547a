/*
 * Lets callers queue GL work without holding the GL context themselves.
 */
package app.texture;

import androidx.annotation.NonNull;

/** Runs a {@link GlCallback} on the rendering thread (BookView.glHandler). */
public interface GlExecutor {
    void execute(@NonNull GlCallback callback);
}
