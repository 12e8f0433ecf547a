/*
 * Copies one page bitmap into the top-left of a square power-of-two texture, extends its edges,
 * and draws regions of it through GlTextures.
 */
package pagerender;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.microedition.khronos.opengles.GL10;

import app.texture.GlTextures;
import app.texture.Size;

public final class SinglePageTexture extends TextureBase {
    public final Rect sourceRect;
    public final Size pageSize;

    public SinglePageTexture(@NonNull Bitmap source) {
        super(createTextureBitmap(source));
        // sourceRect serves as both source and destination, so the page is copied unscaled at the
        // origin.
        Canvas canvas = new Canvas(bitmap);
        this.sourceRect = new Rect(0, 0, source.getWidth(), source.getHeight());
        this.pageSize = new Size(source.getWidth(), source.getHeight());
        canvas.drawBitmap(source, sourceRect, sourceRect, new Paint());
        GlTextures.extendEdges(bitmap, sourceRect);
    }

    private static Bitmap createTextureBitmap(Bitmap source) {
        if (source == null) {
            throw new IllegalArgumentException("bitmap=null");
        }
        // The side is the smallest power of two from 64 up that holds the longer edge; e.g.
        // 700x1000 gives 1024, and an edge over 2048 is rejected.
        int sourceSize = Math.max(source.getWidth(), source.getHeight());
        if (sourceSize > 2048) {
            throw new IllegalArgumentException("bitmap(width=" + source.getWidth() + ", height=" + source.getHeight() + ")");
        }
        int textureSize = 64;
        while (textureSize < sourceSize) {
            textureSize *= 2;
        }
        return Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
    }

    public boolean draw(@NonNull GL10 gl, @Nullable Size documentSize, @NonNull Rect srcRect,
                        float docX, float docY, float scale) {
        // srcRect selects the region to draw. sourceRect, the page's area inside the larger
        // texture, goes in as the second rectangle.
        return GlTextures.drawTextureRect(gl, textureIds[0], getWidth(), documentSize, srcRect, sourceRect, docX, docY, scale);
    }
}
