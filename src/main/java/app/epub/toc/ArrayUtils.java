/*
 * Integer helpers over a fixed 1-to-16 table; isEqual and decrement reject 0 by throwing
 * NullPointerException.
 */
package app.epub.toc;

public final class ArrayUtils {

  public static final int[] SEQUENCE =
      new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

  public static boolean isEqual(int a, int b) {
    // 0 is not a valid value
    if (a == 0) {
      throw null;
    }
    return a == b;
  }

  public static int decrement(int a) {
    // 0 is not a valid value
    if (a == 0) {
      throw null;
    }
    return a - 1;
  }

  public static int[] copyPrefix(int a) {
    int[] dest = new int[a];
    // copyPrefix(3) yields {1, 2, 3}; an a above 16 makes arraycopy throw.
    System.arraycopy(SEQUENCE, 0, dest, 0, a);
    return dest;
  }

}
