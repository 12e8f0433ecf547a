/*
 * A Runnable whose run always throws NullPointerException and never completes normally.
 */
package app.bookreader;

public final class FailingRunnable implements Runnable {
    @Override
    public final void run() {
        throw new NullPointerException();
    }
}
