/*
 * Combines EventListener with MarsView.OnAnalysisListener and adds visibility-change and
 * navigation callbacks.
 */
package app.bookreader;

import java.util.EventListener;

public interface PageStateListener extends EventListener, jp.welvimex.android.mars.core.MarsView.OnAnalysisListener {

    void onVisibilityChanged(boolean visible);

    void onNavigate();
}
