// Stand-in for the generated accessor interface of RealmThumbnail (UrlCacheEntry) under its renamed name k1_2.
package io.realm;

import java.util.Date;

/**
 * Two abstract accessors, a `Date` and a `String`, with no default methods.
 */
public interface k1_2 {
    Date F();
    String h();
}
