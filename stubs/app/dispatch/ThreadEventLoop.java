// Stand-in for kotlinx.coroutines' BlockingEventLoop under the renamed name
// app.dispatch.ThreadEventLoop (kotlinx-coroutines is not on the class path): the event loop of one thread.
package app.dispatch;

/**
 * Holds only the unconfined queue; kotlinx.coroutines' BlockingEventLoop also queues ordinary and
 * delayed tasks.
 */
public final class ThreadEventLoop extends EventLoop {
    public final Thread thread;

    public ThreadEventLoop(Thread thread) {
        this.thread = thread;
    }
}
