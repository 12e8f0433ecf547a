/*
 * A unit of GL work that receives the GL10 interface of the thread it runs on.
 */
package app.texture;

import androidx.annotation.NonNull;
import javax.microedition.khronos.opengles.GL10;

/** Work that runs on the rendering thread with its GL context. */
public interface GlCallback {
    void draw(@NonNull GL10 gl);
}
