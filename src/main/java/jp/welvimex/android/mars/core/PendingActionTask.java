/*
 * Runs the deferred command once: it sets reloadPending, removes itself from the listeners,
 * executes the stored command, flushes the core and sets markersReady. Queued actions are copied
 * and the queue cleared before any runs, so actions queued during the run stay for later.
 */
package jp.welvimex.android.mars.core;

import java.util.ArrayList;

public final class PendingActionTask extends MainThreadTask {

    public final MarsView marsView;
    public final MarsView.Command pageRequest;

    public PendingActionTask(final MarsView marsView, final MarsView.Command pageRequest) {
        this.marsView = marsView;
        this.pageRequest = pageRequest;
    }

    @Override
    public void runPendingActions() {
        marsView.reloadPending = true;
        marsView.removeViewerListener(this);

        // Apply the pending command
        MarsView.executeCommand(marsView, pageRequest, false);

        // Consume all commands
        marsView.viewerCore.flushCommands();
        marsView.markersReady = true;

        // Run the actions queued in the meantime
        ArrayList<Runnable> al = new ArrayList<>(marsView.pendingActions);
        marsView.pendingActions.clear();
        for (Runnable r: al) {
            r.run();
        }
    }
}
