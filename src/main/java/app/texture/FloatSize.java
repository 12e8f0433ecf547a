/*
 * An immutable width and height pair in floats, where Size holds ints.
 */
package app.texture;

/**
 * A size in view coordinates (fractional pixels).
 */
public final class FloatSize {
    public final float width;
    public final float height;

    public FloatSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
