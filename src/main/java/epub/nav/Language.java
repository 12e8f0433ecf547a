/*
 * Splits a language code on hyphens, keeping empty parts, and tries integer parses of the second
 * and fourth parts, ignoring failures.
 */
package epub.nav;

import androidx.annotation.NonNull;

public final class Language {

  public Language(@NonNull String code) {
    int index = 0;
    for (String component : code.split("-", -1)) {
      switch (index++) {
        case 1:
        case 3:
          try {
            Integer.parseInt(component);
          } catch (NumberFormatException ignored) {
          }
          break;
        default:
          break;
      }
    }
  }

}
