// Stand-in for kotlinx.coroutines' updateUndispatchedCompletion under the renamed name
// app.dispatch.UndispatchedSupport (kotlinx-coroutines is not on the class path).
package app.dispatch;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

public final class UndispatchedSupport {
    private UndispatchedSupport() {
    }

    /** The nearest undispatched completion among the continuation's callers, or null. */
    public static UndispatchedCompletion updateCompletion(Continuation<?> continuation, CoroutineContext context, Object oldValue) {
        if (!(continuation instanceof CoroutineStackFrame)) {
            return null;
        }
        // Ignores context and oldValue; kotlinx.coroutines checks its UndispatchedMarker first and
        // saves oldValue in the completion found.
        for (CoroutineStackFrame frame = (CoroutineStackFrame) continuation; frame != null; frame = frame.getCallerFrame()) {
            if (frame instanceof UndispatchedCompletion) {
                return (UndispatchedCompletion) frame;
            }
        }
        return null;
    }
}
