/*
 * Receives the viewer's lifecycle, size, readiness, error and completion events, and the page
 * infos loaded starting from a given left page.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public interface ViewerEventListener {
    void onStart();

    void onStop();

    void onPause();

    void onResume();

    void onSizeChanged2(int width, int height);

    void onReady();

    void onLoad();

    void onError();

    void onFinish();

    void onItemsLoaded(int leftPage, @NonNull ArrayList pageInfos);
}
