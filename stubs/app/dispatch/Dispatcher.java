// Stand-in for kotlinx.coroutines' CoroutineDispatcher under the renamed name app.dispatch.Dispatcher
// (kotlinx-coroutines is not on the class path): the members app.core.CoroutineResumer calls.
package app.dispatch;

import kotlin.coroutines.CoroutineContext;

/**
 * isDispatchNeeded here takes no context, unlike kotlinx.coroutines.
 */
public abstract class Dispatcher {
    /** Whether a resumed continuation must go through dispatch instead of running in place. */
    public abstract boolean isDispatchNeeded();

    public abstract void dispatch(CoroutineContext context, Runnable block);
}
