// Stand-in for jdeferred's org.jdeferred.Promise under its renamed name (h6 = org.jdeferred):
// the promise view that every deferred of the app hands out. Its callbacks are jdeferred's
// own callback interfaces (the renamed callback types extend them), taken with "? super" so that
// untyped callbacks fit typed promises. Several method names stand for one thing: done/onSuccess/
// addOnSuccess/b, fail/onFailure/addOnFailure/c, always/onComplete/addOnCompleteListener/a, progress/onProgress/e.
package h6;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;

public interface i_2<D, F, P> {
    /** org.jdeferred.Promise.State under its renamed name. */
    enum a_2 {
        PENDING, REJECTED, RESOLVED;

        public static a_2 of(org.jdeferred.Promise.State state) {
            return valueOf(state.name());
        }
    }

    i_2<D, F, P> done(DoneCallback<? super D> callback);
    i_2<D, F, P> onSuccess(DoneCallback<? super D> callback);
    i_2<D, F, P> addOnSuccess(DoneCallback<? super D> callback);
    i_2<D, F, P> b(DoneCallback<? super D> callback);

    i_2<D, F, P> fail(FailCallback<? super F> callback);
    i_2<D, F, P> onFailure(FailCallback<? super F> callback);
    i_2<D, F, P> addOnFailure(FailCallback<? super F> callback);
    i_2<D, F, P> c(FailCallback<? super F> callback);

    i_2<D, F, P> progress(ProgressCallback<? super P> callback);
    i_2<D, F, P> onProgress(ProgressCallback<? super P> callback);
    i_2<D, F, P> e(ProgressCallback<? super P> callback);

    i_2<D, F, P> always(AlwaysCallback<? super D, ? super F> callback);
    i_2<D, F, P> onComplete(AlwaysCallback<? super D, ? super F> callback);
    i_2<D, F, P> a(AlwaysCallback<? super D, ? super F> callback);
    i_2<D, F, P> addOnCompleteListener(AlwaysCallback<? super D, ? super F> callback);

    org.jdeferred.Promise.State state();
    boolean isPending();
    boolean isResolved();
    boolean isRejected();
    void waitSafely() throws InterruptedException;
    void waitSafely(long timeout) throws InterruptedException;
}
