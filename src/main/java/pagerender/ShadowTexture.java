/*
 * Draws a soft shadow frame into a 256x256 ARGB_8888 texture. Four edge strips get linear
 * gradients and four corner squares get radial gradients, each fading through shadowColors, and
 * the centre is left undrawn. outerRects records where each piece sits in the texture and
 * innerRects gives each piece's size at the origin. Both arrays use the order left, top, right,
 * bottom, then the corners clockwise from top-left.
 */
package pagerender;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

public final class ShadowTexture extends TextureBase {
    /**
     * Gradient stops run from the darkest, at the shadow's inner edge, to fully transparent at the
     * outer edge; the null position arrays space them evenly.
     */
    public static final int[] shadowColors = new int[]{0x4C000000, 0x26000000, 0x13000000, 0x09000000, 0x00000000};
    public final RectF[] outerRects;
    public final RectF[] innerRects;
    public final int shadowWidth;

    public ShadowTexture(int shadowWidth) {
        super(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
        // Width must be 1 to 80 so the two opposite strips fit in the 256 side with room between
        // them; e.g. 80 starts the right and bottom strips at 176.
        if (shadowWidth <= 0 || shadowWidth > 80) {
            throw new IllegalArgumentException();
        }
        this.shadowWidth = shadowWidth;
        // Both starts use getWidth, since the texture is square.
        int centerXStart = getWidth() - shadowWidth;
        int centerYStart = getWidth() - shadowWidth;
        Shader[] shaders = new Shader[]{
                linearShader(shadowWidth, 0, 0, 0),
                linearShader(0, shadowWidth, 0, 0),
                linearShader(centerXStart, 0, centerXStart + shadowWidth, 0),
                linearShader(0, centerYStart, 0, centerYStart + shadowWidth),
                radialShader(shadowWidth, shadowWidth, shadowWidth),
                radialShader(centerXStart, shadowWidth, shadowWidth),
                radialShader(centerXStart, centerYStart, shadowWidth),
                radialShader(shadowWidth, centerYStart, shadowWidth),
        };
        outerRects = new RectF[]{
                // left
                new RectF(0, shadowWidth, shadowWidth, centerYStart),
                // top
                new RectF(shadowWidth, 0, centerXStart, shadowWidth),
                // right
                new RectF(centerXStart, shadowWidth, centerXStart + shadowWidth, centerYStart),
                // bottom
                new RectF(shadowWidth, centerYStart, centerXStart, centerYStart + shadowWidth),
                // top-left
                new RectF(0, 0, shadowWidth, shadowWidth),
                // top-right
                new RectF(centerXStart, 0, centerXStart + shadowWidth, shadowWidth),
                // bottom-right
                new RectF(centerXStart, centerYStart, centerXStart + shadowWidth, centerYStart + shadowWidth),
                // bottom-left
                new RectF(0, centerYStart, shadowWidth, centerYStart + shadowWidth),
        };
        // Same sizes as outerRects but anchored at 0,0; e.g. the left strip is shadowWidth wide
        // and 256 minus twice shadowWidth tall.
        innerRects = new RectF[]{
                new RectF(0, 0, outerRects[0].width(), outerRects[0].height()),
                new RectF(0, 0, outerRects[1].width(), outerRects[1].height()),
                new RectF(0, 0, outerRects[2].width(), outerRects[2].height()),
                new RectF(0, 0, outerRects[3].width(), outerRects[3].height()),
                new RectF(0, 0, outerRects[4].width(), outerRects[4].height()),
                new RectF(0, 0, outerRects[5].width(), outerRects[5].height()),
                new RectF(0, 0, outerRects[6].width(), outerRects[6].height()),
                new RectF(0, 0, outerRects[7].width(), outerRects[7].height()),
        };
        // 中心を除く8領域に影を描画
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // Shader i paints outer rectangle i, so the shader and rectangle arrays must keep the same
        // order.
        for (int i = 0; i < 8; i++) {
            paint.setShader(shaders[i]);
            canvas.drawRect(outerRects[i], paint);
        }
    }

    public static LinearGradient linearShader(int x, int y, int x1, int y1) {
        return new LinearGradient(x, y, x1, y1, shadowColors, null, Shader.TileMode.CLAMP);
    }

    public static RadialGradient radialShader(int x, int y, int shadowWidth) {
        return new RadialGradient(x, y, shadowWidth, shadowColors, null, Shader.TileMode.CLAMP);
    }
}
