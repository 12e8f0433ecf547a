/*
 * Holds the fixed vertex colours of the gutter's two fading borders and the width inputs for the
 * current screen, checked once at construction.
 */
package pagerender;

import android.content.Context;

import androidx.annotation.NonNull;

import java.nio.FloatBuffer;

import app.texture.GlTextures;

/**
 * The dark fold drawn between the two pages of a spread: a black fill of half width
 * baseWidth × scale × zoom each side of the fold, with a border five times that wide on each side
 * that fades from black at the fill to transparent (BookView.ViewRenderer draws it).
 */
public final class Gutter {
    /**
     * Vertex colors (RGBA) of the left and right border quads, in GlTextures.QUAD_VERTICES order:
     * (0,0), (1,0), (0,1), (1,1). The left border is black on its right edge, the right border on
     * its left edge.
     */
    public static final FloatBuffer LEFT_COLORS = GlTextures.toFloatBuffer(new float[]{
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 1f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 1f,
    });
    /**
     * Mirror of LEFT_COLORS: opaque at x = 0 and transparent at x = 1, so its dark edge is the one
     * that meets the fill.
     */
    public static final FloatBuffer RIGHT_COLORS = GlTextures.toFloatBuffer(new float[]{
            0f, 0f, 0f, 1f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 1f,
            0f, 0f, 0f, 0f,
    });

    /** One density-independent pixel, in pixels. */
    public final float baseWidth;
    /**
     * Multiplier on baseWidth; zero is accepted, and only a negative value makes the constructor
     * throw.
     */
    public final float scale;

    public Gutter(@NonNull Context context, float scale) throws IllegalArgumentException {
        if (scale < 0f) {
            throw new IllegalArgumentException("gutter scale = " + scale);
        }
        // DisplayMetrics.density is 1.0 at 160 dpi and scales with the screen's dpi, e.g. 2.0 at
        // 320 dpi.
        this.baseWidth = context.getResources().getDisplayMetrics().density;
        this.scale = scale;
    }
}
