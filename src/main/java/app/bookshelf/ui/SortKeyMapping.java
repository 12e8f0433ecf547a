/*
 * Builds, once at class load, a table from ContentSortKey ordinals to the case numbers 1 to 5; any
 * ordinal not set here keeps 0.
 */
package app.bookshelf.ui;

import com.talbeza.android.ebook.bookshelf.ContentSortKey;

// Switch table mapping ContentSortKey ordinals to case indices.
public final class SortKeyMapping {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Sized by the enum's value count, so every ordinal is a valid index.
        int[] mapping = new int[ContentSortKey.values().length];
        mapping[ContentSortKey.BY_LAST_READ_AT.ordinal()] = 1;
        mapping[ContentSortKey.BY_BOUGHT_AT.ordinal()] = 2;
        mapping[ContentSortKey.BY_TITLE.ordinal()] = 3;
        mapping[ContentSortKey.BY_CREATOR.ordinal()] = 4;
        mapping[ContentSortKey.BY_ORDER_IN_SERIES.ordinal()] = 5;
        $EnumSwitchMapping$0 = mapping;
    }
}
