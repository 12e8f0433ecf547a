/*
 * A GlCallback that resets a document on the GL thread, where its textures can be deleted, and
 * then puts it back in state 1.
 */
package app.texture;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

/** On the GL thread after a reset: drops the document's textures and grids, back to state 1. */
public final class SetupCallback implements GlCallback {
    public final TileManager2 document;

    public SetupCallback(@NonNull TileManager2 document) {
        this.document = document;
    }

    @Override
    public void draw(@NonNull GL10 gl) {
        TileManager2.releaseTextures(document, gl, true);
        // Set only after the release, so the state changes once the textures are gone.
        document.state = 1;
    }
}
