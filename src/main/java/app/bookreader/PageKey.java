/*
 * Value key for a page made of a book id, a normalised CFI digest, a label and a position; equals
 * and hashCode use all four, so keys work in hash-based collections.
 */
package app.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.content.HashUtil;
import app.epubcfi.EpubCfiUtils;

public final class PageKey {

    public final String bookId;

    public final String digest;

    public final String label;

    public final int position;

    public PageKey(@NonNull String bookId, @NonNull String cfi,
            @NonNull String label, int position) {
        // Only the label is checked here; a null label throws NullPointerException.
        if (label == null) throw null;

        this.bookId = bookId;
        // CFIs that give the same result after simplifyCfi and then mergeCfi produce equal keys.
        this.digest = EpubCfiUtils.mergeCfi(EpubCfiUtils.simplifyCfi(cfi));
        this.label = label;
        this.position = position;
    }

    @Override
    public final int hashCode() {
        // 527 is 17 × 31; each string field is folded in with multiplier 31.
        int result = 527;
        result = HashUtil.combine(bookId, result, 31);
        result = HashUtil.combine(digest, result, 31);
        result = HashUtil.combine(label, result, 31);
        // The position is added rather than mixed in, so two keys that differ only in position
        // have hashes that differ by exactly that amount.
        result += position;
        return result;
    }

    @Override
    public final boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof PageKey)) {
            return false;
        } else {
            PageKey other = (PageKey) obj;
            return bookId.equals(other.bookId)
                    && digest.equals(other.digest)
                    && label.equals(other.label)
                    && position == other.position;
        }
    }
}
