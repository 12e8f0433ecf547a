// Stand-in for kotlinx.coroutines' UndispatchedCoroutine under the renamed name
// app.dispatch.UndispatchedCompletion (kotlinx-coroutines is not on the class path): a completion
// that restores thread-context values itself once it runs.
package app.dispatch;

public interface UndispatchedCompletion {
    /** False when the completion still has a saved thread context to restore itself. */
    boolean clearThreadContext();
}
