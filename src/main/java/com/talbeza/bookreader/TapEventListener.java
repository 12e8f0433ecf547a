/*
 * Three tap callbacks share one immutable TapEvent. It holds the view coordinates, the kind of
 * target hit, and its link or label.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Taps on the page view, reported by BookPageView's gesture handler with what was hit.
 */
public interface TapEventListener {

    void onSingleTap(@NonNull TapEvent event);

    void onDoubleTap(@NonNull TapEvent event);

    void onLongPress(@NonNull TapEvent event);

    /** What the tap hit. */
    enum TapTargetType {
        /**
         * The type set by the two-argument constructor.
         */
        NONE,
        HIGHLIGHT,
        IMAGE,
        VIDEO,
        INTERNAL_LINK,
        EXTERNAL_LINK
    }

    /** A tap in view coordinates, with the link or image hit (null for NONE). */
    final class TapEvent {
        public final float x;
        public final float y;
        @NonNull
        public final TapTargetType targetType;
        @Nullable
        public final Uri link;
        @Nullable
        public final String label;

        /**
         * Nothing here ties link or label to targetType. Both may be null for any type.
         */
        public TapEvent(float x, float y, @NonNull TapTargetType targetType, @Nullable Uri link, @Nullable String label) {
            this.x = x;
            this.y = y;
            this.targetType = targetType;
            this.link = link;
            this.label = label;
        }

        /**
         * For a tap that hits nothing: NONE, with a null link and label.
         */
        public TapEvent(float x, float y) {
            this(x, y, TapTargetType.NONE, null, null);
        }
    }
}
