// Stand-in for the generated accessor interface of RealmContent (BookRecord) that its proxy implements.
package io.realm;

import app.data.realm.SeriesEntity;

/**
 * `RealmContentRealmProxy` implements this interface, answering `getFileInfo` with `l()`.
 */
public interface RealmContentRealmProxyInterface {
    SeriesEntity getFileInfo();
}
