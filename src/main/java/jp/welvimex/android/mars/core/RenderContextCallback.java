/*
 * Single-method callback that receives a non-null `ViewerCore.RenderContext` once the core has
 * one.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

/**
 * Told when the core has a render context (display attached); MarsView's ViewerCoreListener
 * attaches its page layers to it.
 */
public interface RenderContextCallback {
    void onRenderContextReady(@NonNull ViewerCore.RenderContext renderContext);
}
