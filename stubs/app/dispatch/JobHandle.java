// Stand-in for kotlinx.coroutines' Job under the renamed name app.dispatch.JobHandle
// (kotlinx-coroutines is not on the class path): the context element app.core.CoroutineResumer asks.
package app.dispatch;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;

public interface JobHandle extends CoroutineContext.Element {
    boolean isActive();

    CancellationException getCancellationException();

    final class Key implements CoroutineContext.Key<JobHandle> {
        public static final Key KEY = new Key();

        private Key() {
        }
    }
}
