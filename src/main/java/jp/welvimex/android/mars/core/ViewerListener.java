/*
 * Callbacks a viewer client implements to hear about title, page, source, link, search, error,
 * loading, close, notice and state changes.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import selection.SelectionAction;
import selection.SelectionEvent;

public interface ViewerListener {
    void onTitleChanged(String title);
    void onPageChanged();
    void onSourceChanged(String pageId);
    void onLinkChanged(@NonNull String sourceId, @NonNull SelectionEvent selectionEvent, @NonNull SelectionAction selectionAction);
    void onSearchChanged(String searchType);
    void onErrorMessage(int errorCode, @NonNull String message);
    /**
     * DelayedNotifier delivers this call 5 ms after the stream message is handled.
     */
    void onLoadingChanged(boolean state);
    void onClose();
    void onNotice(String notice);
    /**
     * The callback is the one ReadingStateHandler took from the viewer's registry.
     */
    void onStateChanged(@NonNull BooleanCallback callback, boolean enabled);
}
