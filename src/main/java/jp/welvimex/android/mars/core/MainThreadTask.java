/*
 * Adapter for `ViewerEventListener`. Every interface callback gets either an empty body or a body
 * that forwards to a no-op hook. Subclasses override the hooks; overriding `onReady`, `onError`,
 * `onSizeChanged2` or `onLoad` directly would bypass the hooks those methods call.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * A viewer listener that overrides only the events it needs. The core's events are handed on
 * under the names its users override: a state update (onReady) runs the pending actions and
 * reports new page indexes, a load reset (onError) a failed load, an evaluated navigation point
 * (onSizeChanged2: point id, page) and a finished search (onLoad).
 */
public abstract class MainThreadTask implements ViewerEventListener {
    public void runPendingActions() {
    }

    public void onPageIndexesChanged() {
    }

    public void onContentLoadFailed() {
    }

    public void onNavigationPointEvaluated(int requestId, int pageIndex) {
    }

    public void onSearchFinished() {
    }

    @Override
    public void onReady() {
        // Pending actions run before the page-index hook, so that hook already sees their effects.
        runPendingActions();
        onPageIndexesChanged();
    }

    @Override
    public void onError() {
        onContentLoadFailed();
    }

    @Override
    public void onSizeChanged2(int requestId, int pageIndex) {
        // Arguments pass through unchanged; for example, `onSizeChanged2(4, 12)` calls
        // `onNavigationPointEvaluated(4, 12)`.
        onNavigationPointEvaluated(requestId, pageIndex);
    }

    @Override
    public void onLoad() {
        onSearchFinished();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onFinish() {
    }

    /**
     * `pageInfos` is a raw `ArrayList`, and this default ignores it.
     */
    @Override
    public void onItemsLoaded(int leftPage, @NonNull ArrayList pageInfos) {
    }
}
