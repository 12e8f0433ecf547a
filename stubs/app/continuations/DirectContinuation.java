// Stand-in for kotlinx.coroutines' DispatchedContinuation under the renamed name
// app.continuations.DirectContinuation (kotlinx-coroutines is not on the class path): a continuation
// resumed through its dispatcher, with the members app.core.CoroutineResumer uses.
package app.continuations;

import app.dispatch.Dispatcher;
import app.dispatch.FailedResult;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public class DirectContinuation<T> implements Continuation<T>, Runnable {
    public final Dispatcher dispatcher;
    public final Continuation<T> delegate;
    public final Object countOrElement = ThreadContexts.NO_ELEMENTS;
    /** The state waiting for run(): a result, or a FailedResult. */
    public Object pendingState;
    public int resumeMode;

    public DirectContinuation(Dispatcher dispatcher, Continuation<T> delegate) {
        this.dispatcher = dispatcher;
        this.delegate = delegate;
    }

    @Override
    public CoroutineContext getContext() {
        return delegate.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        if (dispatcher.isDispatchNeeded()) {
            pendingState = result;
            resumeMode = 0;
            dispatcher.dispatch(getContext(), this);
        } else {
            // Runs in place, unlike kotlinx.coroutines, which goes through the thread's unconfined
            // event loop with thread-context elements installed.
            delegate.resumeWith(result);
        }
    }

    @Override
    public void run() {
        Object state = pendingState;
        pendingState = null;
        delegate.resumeWith(state instanceof FailedResult ? ResultKt.createFailure(((FailedResult) state).cause) : state);
    }

    /** Hook for a state that needs telling of its cancellation; a plain state needs nothing. */
    public void cancelResult(Object state, Throwable cause) {
    }

    public final void handleFatalException(Throwable exception, Throwable finallyException) {
        if (exception == null && finallyException == null) {
            return;
        }
        IllegalStateException error = new IllegalStateException("Fatal exception in coroutines machinery", exception != null ? exception : finallyException);
        if (exception != null && finallyException != null) {
            error.addSuppressed(finallyException);
        }
        // Throws, unlike kotlinx.coroutines, which passes an internal Error to its coroutine
        // exception handling.
        throw error;
    }
}
