/*
 * Holds a texture's backing bitmap and a one-slot array for its GL texture id, which is 0 until
 * set; width is read from the bitmap.
 */
package pagerender;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public abstract class TextureBase {
    public final Bitmap bitmap;
    public final int[] textureIds = new int[1];

    public TextureBase(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public final int getWidth() {
        return bitmap.getWidth();
    }
}
