/*
 * Each selection handle draws itself onto the overlay canvas, given the bounds of its page.
 */
package app.bookreader;

import android.graphics.Canvas;

import androidx.annotation.NonNull;

/**
 * One end of a text selection that the selection overlay draws within its page bounds.
 */
public interface HandleRenderer {

    void draw(@NonNull Canvas canvas, @NonNull PageBounds bounds);
}
