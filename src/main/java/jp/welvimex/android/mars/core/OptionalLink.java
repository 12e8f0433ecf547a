/*
 * Immutable link value that is either absent or present. The no-argument form sets present to
 * false, both offsets to -1 and every reference to null. The full form sets offsets, text, label
 * and a command target.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class OptionalLink {
    @NonNull
    public final String getId() {
        // Only the present form sets label, so calling getId on an absent link throws; check
        // present first.
        if (label == null) {
            throw new RuntimeException();
        }

        return label;
    }

    public OptionalLink() {
        present = false;
        startOffset = -1;
        endOffset = -1;
        text = null;
        label = null;
        target = null;
    }

    public OptionalLink(int startOffset,
                 int endOffset,
                 @NonNull String text,
                 @NonNull String label,
                 @NonNull MarsView.CommandTarget target) {
        present = true;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.text = text;
        this.label = label;
        this.target = target;
    }

    public final boolean present;
    public final int startOffset;
    public final int endOffset;
    @Nullable
    public final String text;
    @Nullable
    public final String label;
    @Nullable
    public final MarsView.CommandTarget target;
}
