/*
 * Picks power-of-two sample sizes for decoding an image region into a smaller target.
 */
package app.texture;

import android.graphics.Rect;

import androidx.annotation.NonNull;

/**
 * Sample sizes for decoding an image region into a smaller target.
 */
public final class SampleSizes {
    private SampleSizes() {
    }

    /**
     * The largest power of two by which {@code source} can be shrunk and still cover
     * {@code target} in both axes (1 when the target is as large as the source or larger).
     */
    public static int computeSampleSize(@NonNull Rect source, @NonNull Rect target) {
        int sampleSize = 1;
        // Integer halving: source 4000x3000 with target 900x700 passes at 2000x1500 and 1000x750,
        // then fails at 500 wide, giving 4.
        while (source.width() / (sampleSize * 2) >= target.width()
                && source.height() / (sampleSize * 2) >= target.height()) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
