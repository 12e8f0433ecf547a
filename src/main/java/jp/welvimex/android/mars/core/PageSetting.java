/*
 * A mutable settings record with public fields and no checks, so any caller can write the scale
 * factors, fitting sizes and flags directly.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

public final class PageSetting {
    /**
     * The scale factors default to 1, except the reflowable one, which defaults to 0.
     */
    public float currentScaleFactor = 1.0f;
    public float currentReflowableScaleFactor = 0.0f;
    public float fittingScaleFactor = 1.0f;
    /**
     * An untouched instance prints as "PageSetting(currentScaleFactor=1.0,
     * currentReflowableScaleFactor=0.0, fittingScaleFactor=1.0, fittingWidth=0, fittingHeight=0)".
     */
    public int fittingWidth = 0;
    public int fittingHeight = 0;
    /**
     * Starts at 0, with no bits set.
     */
    public int flags = 0;

    @NonNull
    @Override
    public String toString() {
        // flags are left out of this string.
        return "PageSetting(currentScaleFactor=" + currentScaleFactor +
                ", currentReflowableScaleFactor=" + currentReflowableScaleFactor +
                ", fittingScaleFactor=" + fittingScaleFactor +
                ", fittingWidth=" + fittingWidth +
                ", fittingHeight=" + fittingHeight +
                ")";
    }
}
