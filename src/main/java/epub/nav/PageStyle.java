/*
 * Immutable set of seven integer page properties with value equality; hashCode folds them together
 * through ArrayUtils.decrement.
 */
package epub.nav;

import java.io.Serializable;

import app.epub.toc.ArrayUtils;

public final class PageStyle implements Serializable {

  public final int pageSpread;

  public final int portraitSpread;

  public final int landscapeSpread;

  public final int flow;

  public final int layout;

  public final int orientation;

  public final int spread;

  public PageStyle(
      int pageSpread,
      int portraitSpread,
      int landscapeSpread,
      int flow,
      int layout,
      int orientation,
      int spread) {
    this.pageSpread = pageSpread;
    this.portraitSpread = portraitSpread;
    this.landscapeSpread = landscapeSpread;
    this.flow = flow;
    this.layout = layout;
    this.orientation = orientation;
    this.spread = spread;
  }

  /**
   * Equal only to another PageStyle whose seven fields all match.
   */
  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o instanceof PageStyle) {
      PageStyle that = (PageStyle) o;
      return this.pageSpread == that.pageSpread &&
          this.portraitSpread == that.portraitSpread &&
          this.landscapeSpread == that.landscapeSpread &&
          this.flow == that.flow &&
          this.layout == that.layout &&
          this.orientation == that.orientation &&
          this.spread == that.spread;
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Each nonzero field XORs in its value minus one, with a multiplication by 7 between fields
    // and by 49 before flow. Zero fields are skipped, which also keeps decrement from throwing on
    // 0. Example: with only portraitSpread = 2 the value is 1, then multiplied by 7, 49, 7, 7 and
    // 7 it reaches 117649. Equal fields give equal hashes, as equals requires.
    int c = 0;
    if (this.pageSpread != 0) {
      c ^= ArrayUtils.decrement(this.pageSpread);
    }
    c *= 7;
    if (this.portraitSpread != 0) {
      c ^= ArrayUtils.decrement(this.portraitSpread);
    }
    c *= 7;
    if (this.landscapeSpread != 0) {
      c ^= ArrayUtils.decrement(this.landscapeSpread);
    }
    c *= 7 * 7;
    if (this.flow != 0) {
      c ^= ArrayUtils.decrement(this.flow);
    }
    c *= 7;
    if (this.layout != 0) {
      c ^= ArrayUtils.decrement(this.layout);
    }
    c *= 7;
    if (this.orientation != 0) {
      c ^= ArrayUtils.decrement(this.orientation);
    }
    c *= 7;
    if (this.spread != 0) {
      c ^= ArrayUtils.decrement(this.spread);
    }
    return c;
  }

}
