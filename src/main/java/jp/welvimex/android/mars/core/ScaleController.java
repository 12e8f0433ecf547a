/*
 * Page source contract: reset, current and reflowable scale, and a concurrent list of Rects.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

public interface ScaleController {
    void reset();

    float getCurrentScale();

    float getReflowableScale();

    @NonNull
    CopyOnWriteArrayList<Rect> getListeners();
}
