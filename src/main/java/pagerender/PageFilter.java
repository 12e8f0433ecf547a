/*
 * Predicate over image keys; BasePageFilter implements it as an exact path match.
 */
package pagerender;

import androidx.annotation.NonNull;

public interface PageFilter {
    boolean accept(@NonNull String key);
}
