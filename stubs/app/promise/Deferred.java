// Stand-in for jdeferred's org.jdeferred.impl.DeferredObject under a renamed name (app.promise.Deferred).
package app.promise;

public class Deferred<D, F, P> extends j6.d<D, F, P> {
}
