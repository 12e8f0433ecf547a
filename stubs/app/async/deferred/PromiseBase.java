// Stand-in for jdeferred's deferred object (org.jdeferred.impl.DeferredObject) under the app's
// renamed names: the common base of every renamed deferred (j6.b_2, j6.d, Deferred, Promise, ...).
// It hands all work on to a real org.jdeferred.impl.DeferredObject; the several names of one
// operation (resolve/n/succeed, reject/m/complete, isPending/d, waitSafely/k) all lead there.
// A piped promise (j6.k_2) hands on to jdeferred's PipedPromise, itself a DeferredObject.
package app.async.deferred;

import h6.i_2;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.impl.DeferredObject;

import java.util.concurrent.CancellationException;

@SuppressWarnings({"unchecked", "rawtypes"})
public class PromiseBase<D, F, P> implements i_2<D, F, P>, promise.ListenableTask {
    private final DeferredObject<D, F, P> deferred;

    public PromiseBase() { this(new DeferredObject<>()); }
    protected PromiseBase(DeferredObject<D, F, P> deferred) { this.deferred = deferred; }

    /** The jdeferred promise that an app promise hands on to. */
    public static <D, F, P> org.jdeferred.Promise<D, F, P> jdeferred(i_2<D, F, P> promise) {
        return ((PromiseBase<D, F, P>) promise).deferred;
    }

    public PromiseBase<D, F, P> resolve(D result) { deferred.resolve(result); return this; }
    public PromiseBase<D, F, P> n(D result) { return resolve(result); }
    public PromiseBase<D, F, P> succeed(D result) { return resolve(result); }

    public PromiseBase<D, F, P> reject(F reject) { deferred.reject(reject); return this; }
    public PromiseBase<D, F, P> m(F reject) { return reject(reject); }
    public PromiseBase<D, F, P> complete(F reject) { return reject(reject); }

    public PromiseBase<D, F, P> notifyProgress(P progress) { deferred.notify(progress); return this; }

    /** Rejects a pending deferred with a CancellationException. */
    public void cancel() {
        synchronized (deferred) {
            if (deferred.isPending()) deferred.reject((F) new CancellationException());
        }
    }

    @Override public PromiseBase<D, F, P> done(DoneCallback<? super D> callback) {
        deferred.done((DoneCallback) callback); return this;
    }
    @Override public PromiseBase<D, F, P> onSuccess(DoneCallback<? super D> callback) { return done(callback); }
    @Override public PromiseBase<D, F, P> addOnSuccess(DoneCallback<? super D> callback) { return done(callback); }
    @Override public PromiseBase<D, F, P> b(DoneCallback<? super D> callback) { return done(callback); }

    @Override public PromiseBase<D, F, P> fail(FailCallback<? super F> callback) {
        deferred.fail((FailCallback) callback); return this;
    }
    @Override public PromiseBase<D, F, P> onFailure(FailCallback<? super F> callback) { return fail(callback); }
    @Override public PromiseBase<D, F, P> addOnFailure(FailCallback<? super F> callback) { return fail(callback); }
    @Override public PromiseBase<D, F, P> c(FailCallback<? super F> callback) { return fail(callback); }

    @Override public PromiseBase<D, F, P> progress(ProgressCallback<? super P> callback) {
        deferred.progress((ProgressCallback) callback); return this;
    }
    @Override public PromiseBase<D, F, P> onProgress(ProgressCallback<? super P> callback) { return progress(callback); }
    @Override public PromiseBase<D, F, P> e(ProgressCallback<? super P> callback) { return progress(callback); }

    @Override public PromiseBase<D, F, P> always(AlwaysCallback<? super D, ? super F> callback) {
        deferred.always((AlwaysCallback) callback); return this;
    }
    @Override public PromiseBase<D, F, P> onComplete(AlwaysCallback<? super D, ? super F> callback) { return always(callback); }
    @Override public PromiseBase<D, F, P> a(AlwaysCallback<? super D, ? super F> callback) { return always(callback); }
    @Override public PromiseBase<D, F, P> addOnCompleteListener(AlwaysCallback<? super D, ? super F> callback) { return always(callback); }

    /** then(DoneCallback) is done(DoneCallback); then(pipe) gives the piped promise (jdeferred's PipedPromise). */
    public PromiseBase<D, F, P> then(DoneCallback<? super D> callback) { return done(callback); }
    public <D_OUT, F_OUT, P_OUT> j6.k_2<D, F, P, D_OUT, F_OUT, P_OUT> then(h6.d<D, D_OUT, F_OUT, P_OUT> pipe) {
        return new j6.k_2<>(this, pipe);
    }

    @Override public PromiseBase<D, F, P> a(h6.a_2 callback) { return always(callback); }
    @Override public PromiseBase<D, F, P> always(kotlin.jvm.functions.Function3<Object, Object, Object, kotlin.Unit> callback) {
        return always((AlwaysCallback<? super D, ? super F>) callback::invoke);
    }

    @Override public org.jdeferred.Promise.State state() { return deferred.state(); }
    @Override public boolean isPending() { return deferred.isPending(); }
    public boolean d() { return isPending(); }
    @Override public boolean isResolved() { return deferred.isResolved(); }
    @Override public boolean isRejected() { return deferred.isRejected(); }
    @Override public void waitSafely() throws InterruptedException { deferred.waitSafely(); }
    @Override public void waitSafely(long timeout) throws InterruptedException { deferred.waitSafely(timeout); }
    public void k(long timeout) throws InterruptedException { waitSafely(timeout); }
}
