/*
 * Holds an ARGB color int together with a flag telling whether a color was set. EMPTY keeps -1,
 * with all bits set, but hasColor false.
 */
package app.color;

import android.graphics.Color;

public final class ColorValue {

    public static final ColorValue EMPTY = new ColorValue();

    public static final ColorValue BLACK = new ColorValue(Color.argb(255, 0, 0, 0));

    public int color;

    public boolean hasColor;

    /**
     * Reorders ARGB into RGBA: BLACK, 0xFF000000, becomes 0x000000FF, and a red channel of 0x80 or
     * more makes the result negative.
     */
    public final int toRgba() {
        return Color.red(color) << 24 | Color.green(color) << 16 | Color.blue(color) << 8 | Color.alpha(color);
    }

    public ColorValue() {
        this.color = -1;
        this.hasColor = false;
    }

    public ColorValue(int color) {
        this.color = color;
        this.hasColor = true;
    }
}
