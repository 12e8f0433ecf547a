/*
 * Static helper that turns a packed ARGB int into the four 0..1 floats that `glColor4f` takes.
 */
package glutil;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

/** Sets the GL vertex color from an Android ARGB color int. */
public final class GlColor {
    private GlColor() {
    }

    public static void setColor(@NonNull GL10 gl, @ColorInt int color) {
        // Each 0-255 channel is divided by 255f; for example, an alpha of 0x80 (128) becomes about
        // 0.502.
        gl.glColor4f(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f,
                Color.alpha(color) / 255f);
    }
}
