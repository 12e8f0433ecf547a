// Stand-in for jdeferred android's org.jdeferred.android.AndroidDeferredManager under its renamed
// name (i6 = org.jdeferred.android): c/d = when(...). The real manager runs the task; its promise
// is handed on to a renamed deferred (j6.d) so that callers get the short method names.
package i6;

import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;

public class a_2 {
    private final AndroidDeferredManager manager = new AndroidDeferredManager();

    public <D> j6.d<D, Throwable, Void> c(h6.b_2<D> task) {
        return handOn(manager.when(task));
    }

    public <D, P> j6.d<D, Throwable, P> d(g_2<Void, P, D> task) {
        return handOn(manager.when(task));
    }

    private static <D, F, P> j6.d<D, F, P> handOn(Promise<D, F, P> promise) {
        j6.d<D, F, P> deferred = new j6.d<>();
        promise.progress(deferred::notifyProgress).done(deferred::resolve).fail(deferred::reject);
        return deferred;
    }
}
