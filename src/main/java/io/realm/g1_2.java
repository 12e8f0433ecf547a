// Stand-in for the generated accessor interface of RealmContent (BookRecord) under its renamed name g1_2,
// with the getter-style names that BookshelfRealmModuleMediator calls, answered by the short accessors.
package io.realm;

import app.data.realm.SeriesEntity;

import java.util.Date;

/**
 * Pairs each short accessor with a descriptively named default method that just returns its
 * result. Implementors supply only the short methods, and callers may use either name.
 */
public interface g1_2 {
    long a();
    SeriesEntity l();
    String O();
    String P();
    String M();
    String R();
    int e();
    Date J();
    String d();
    Date b();
    int Z();
    Long o();
    int V();
    int N();
    String r();
    Date j();
    String q();
    Date u();
    Date c();
    String S();
    Long A();
    boolean i();
    Long E();
    int y();
    Integer U();
    Boolean t();

    /**
     * The defaults add no logic and keep the declared types. As a result, `getSeriesId`,
     * `getSortKey` and `getLastReadPosition` return `Long` and may return null, while
     * `getItemCount` returns a primitive int.
     */
    default long getBookId() { return a(); }
    default SeriesEntity getFileInfo() { return l(); }
    default String getTitle() { return O(); }
    default String getTitleKana() { return P(); }
    default String getCreator() { return M(); }
    default String getCreatorKana() { return R(); }
    default int getPosition() { return e(); }
    default Date getAddedDate() { return J(); }
    default String getThumbnailPath() { return d(); }
    default Date getDownloadDate() { return b(); }
    default int getItemCount() { return Z(); }
    default Long getSeriesId() { return o(); }
    default int getFormatRawValue() { return V(); }
    default int getStatusRawValue() { return N(); }
    default String getSearchKey() { return r(); }
    default Date getReadDate() { return j(); }
    default Date getExpiryDate() { return u(); }
    default Date getPurchaseDate() { return c(); }
    default String getSeriesName() { return S(); }
    default Long getSortKey() { return A(); }
    /**
     * `isDownloaded` returns a primitive boolean from `i()`, whereas `isFavorite` returns a
     * `Boolean` from `t()` that may be null.
     */
    default boolean isDownloaded() { return i(); }
    default Long getLastReadPosition() { return E(); }
    /**
     * `getMemo` maps to `q()` and `getSeriesName` maps to `S()`, so the short names do not follow
     * the order of the getters.
     */
    default String getMemo() { return q(); }
    default int getRating() { return y(); }
    default Integer getPageCount() { return U(); }
    default Boolean isFavorite() { return t(); }
}
