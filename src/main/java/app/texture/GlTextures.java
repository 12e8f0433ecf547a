/*
 * Static helpers that upload bitmaps as GL textures and draw textured rectangles. drawTile and
 * drawTextureRect turn their integer rectangles into floats and call drawTextureF. drawTextureF
 * sets the texture matrix to pick the source area, then calls drawQuad, which maps view pixels to
 * clip space through the model-view matrix. Each draw leaves the matrix mode at model-view and
 * changes the bound texture, and drawTile also the current colour; later drawing inherits all
 * three. All calls must run on the thread that owns the GL context.
 */
package app.texture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 1.x drawing of the image viewer. Coordinates are view pixels (origin top left) in a
 * view of the given size; every quad is the shared unit quad of the vertex buffer that
 * BookView.ViewRenderer binds (3 position and 2 texture floats a vertex), placed with the
 * model-view matrix, and its texture area chosen with the texture matrix. Textures are square,
 * their side given in pixels.
 */
public final class GlTextures {
    private GlTextures() {
    }

    /** The unit quad as a triangle strip: x, y, z, u, v for each corner. */
    public static final float[] QUAD_VERTICES = {
            0f, 0f, 0f, 0f, 0f,
            1f, 0f, 0f, 1f, 0f,
            0f, 1f, 0f, 0f, 1f,
            1f, 1f, 0f, 1f, 1f,
    };

    @NonNull
    public static FloatBuffer toFloatBuffer(@NonNull float[] values) {
        // A direct buffer in native byte order, since GL reads vertex data outside the Java heap;
        // at 4 bytes a float, the 20 quad floats take 80 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // position(0) rewinds the buffer after put; otherwise GL would start reading at the end of
        // the data.
        buffer.put(values).position(0);
        return buffer;
    }

    /** Uploads the bitmap as a new texture and stores its name in ids[index]. */
    public static void loadTexture(@NonNull GL10 gl, @NonNull int[] ids, int index, @NonNull Bitmap bitmap) {
        // Writes one new name into ids[index] and leaves the other slots as they are.
        gl.glGenTextures(1, ids, index);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[index]);
        // Linear filtering both ways, with clamping so that edge texels are not blended with the
        // opposite side of the texture.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // Uploads level 0 only; the linear minifying filter needs no mipmaps.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    /** Fills the rectangle (x, y, w, h) with the bound texture (or the current colour when none). */
    public static void drawQuad(@NonNull GL10 gl, @NonNull Size view, float x, float y, float w, float h) {
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // Loads the identity first, so earlier model-view transforms never carry over.
        gl.glLoadIdentity();
        // In a 1000 by 500 view, x 250 and y 125 map to -0.5 and 0.5.
        gl.glTranslatef(-1f + 2f * x / view.width, 1f - 2f * y / view.height, 0f);
        // The negative y scale turns the unit quad downward, because view y grows down while GL y
        // grows up; a w of 500 in that view spans 1.0.
        gl.glScalef(2f * w / view.width, -2f * h / view.height, 1f);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** Draws the part {@code src} of a texture of side {@code textureSize} into {@code dst} moved by (x, y). */
    public static void drawTextureF(@NonNull GL10 gl, int textureId, int textureSize, @NonNull Size view,
                                    @NonNull RectF src, @NonNull RectF dst, float x, float y) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glMatrixMode(GL10.GL_TEXTURE);
        gl.glLoadIdentity();
        // The unit quad's texture coordinates run from 0 to 1, so this translate and scale select
        // src in texels. For example, src (256, 0, 512, 256) in a 1024 texture gives an offset of
        // 0.25 and a scale of 0.25.
        gl.glTranslatef(src.left / textureSize, src.top / textureSize, 0f);
        gl.glScalef(src.width() / textureSize, src.height() / textureSize, 1f);
        // dst is shifted by (x, y), so callers pass the scroll offset apart from the tile's place.
        drawQuad(gl, view, x + dst.left, y + dst.top, dst.width(), dst.height());
    }

    /**
     * Draws a tile with the given opacity; false when the tile has no texture yet.
     */
    public static boolean drawTile(@NonNull GL10 gl, int textureId, int textureSize, @NonNull Size view,
                                   @NonNull Rect src, @NonNull Rect dst, float x, float y, float opacity) {
        // 0 means no texture here, since glGenTextures never generates the name 0.
        if (textureId == 0) {
            return false;
        }
        // Under GL's default modulate texture mode, white leaves the texture colours unchanged
        // while opacity scales alpha. The colour stays set for later draws.
        gl.glColor4f(1f, 1f, 1f, opacity);
        drawTextureF(gl, textureId, textureSize, view, new RectF(src), new RectF(dst), x, y);
        return true;
    }

    /**
     * Draws the texture area {@code region} over the page rectangle {@code page} scaled by
     * {@code scale} and moved by (x, y); false when there is no texture or no view size.
     */
    public static boolean drawTextureRect(@NonNull GL10 gl, int textureId, int textureSize, @Nullable Size view,
                                          @NonNull Rect page, @NonNull Rect region, float x, float y, float scale) {
        // Both cases skip drawing and report false, so the caller can treat them like a missing
        // tile.
        if (textureId == 0 || view == null) {
            return false;
        }
        // Only the page rectangle is scaled: page (0, 0, 800, 1200) at scale 0.5 fills (0, 0, 400,
        // 600), while region stays in texture pixels.
        RectF dst = new RectF(page.left * scale, page.top * scale, page.right * scale, page.bottom * scale);
        drawTextureF(gl, textureId, textureSize, view, new RectF(region), dst, x, y);
        return true;
    }

    /**
     * Copies the last column and row of {@code area} one pixel outward, so that linear filtering at
     * the area's edge doesn't blend in the transparent rest of the texture.
     */
    public static void extendEdges(@NonNull Bitmap bitmap, @NonNull Rect area) {
        // An empty area has no last column or row to copy. The bitmap must be mutable, since
        // setPixel throws otherwise.
        if (area.isEmpty()) {
            return;
        }
        // Copies only when a column exists to the right of the area; an area ending at 1000 in a
        // 1024-wide bitmap copies column 999 into column 1000.
        if (area.right < bitmap.getWidth()) {
            for (int y = area.top; y < area.bottom; y++) {
                bitmap.setPixel(area.right, y, bitmap.getPixel(area.right - 1, y));
            }
        }
        if (area.bottom < bitmap.getHeight()) {
            // The row copy reaches one past area.right, so the corner pixel written by the column
            // step is carried down as well; min keeps x inside the bitmap.
            int right = Math.min(area.right + 1, bitmap.getWidth());
            for (int x = area.left; x < right; x++) {
                bitmap.setPixel(x, area.bottom, bitmap.getPixel(x, area.bottom - 1));
            }
        }
    }
}
