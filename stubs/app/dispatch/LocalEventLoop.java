// Stand-in for kotlinx.coroutines' ThreadLocalEventLoop under the renamed name
// app.dispatch.LocalEventLoop (kotlinx-coroutines is not on the class path).
package app.dispatch;

/**
 * A thread's loop stays null until set; kotlinx.coroutines' ThreadLocalEventLoop.eventLoop creates
 * one on first use.
 */
public final class LocalEventLoop {
    public static final ThreadLocal<EventLoop> threadLocal = new ThreadLocal<>();

    private LocalEventLoop() {
    }
}
