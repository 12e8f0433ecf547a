/*
 * Runnable posted by DelayedNotifyHandler; when run, it reports the stored flag as a loading
 * change to every ViewerListener of the owner's viewer.
 */
package jp.welvimex.android.mars.core;

public final class DelayedNotifier implements Runnable {

    public final DelayedNotifyHandler owner;
    public final boolean flag;

    public DelayedNotifier(DelayedNotifyHandler owner, int unused, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public void run() {
        for (ViewerListener listener : owner.viewer.viewerListeners) {
            listener.onLoadingChanged(flag);
        }
    }
}
