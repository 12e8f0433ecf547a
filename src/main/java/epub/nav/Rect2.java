/*
 * Integer rectangle given by its edges; Rect2(800, 1200) spans x from 0 to 800 and y from 0 to
 * 1200.
 */
package epub.nav;

public final class Rect2 {

  public final int left;

  public final int top;

  public final int right;

  public final int bottom;

  public Rect2(int width, int height) {
    left = 0;
    top = 0;
    right = width;
    bottom = height;
  }

  public Rect2(int left, int top, int right, int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

}
