/*
 * Its equals and hashCode both throw NullPointerException on any call.
 */
package epub.nav;

public final class UnsupportedKey {

  @Override
  public final boolean equals(Object o) {
    throw null;
  }

  @Override
  public final int hashCode() {
    throw null;
  }

}
