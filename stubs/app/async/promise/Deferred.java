// Stand-in for jdeferred's org.jdeferred.impl.DeferredObject under a renamed name (app.async.promise.Deferred).
package app.async.promise;

public class Deferred<D, F, P> extends j6.d<D, F, P> {
}
