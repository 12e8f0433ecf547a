/*
 * An immutable pixel size with value equality, usable as a map key.
 */
package app.texture;

/**
 * A size in pixels.
 */
public final class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal sizes hash alike, and 1024x768 gives 32512.
        return width * 31 + height;
    }
}
