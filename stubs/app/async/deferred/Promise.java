// Stand-in for jdeferred's org.jdeferred.impl.DeferredObject under a renamed name (app.async.deferred.Promise).
package app.async.deferred;

public class Promise<D, F, P> extends j6.d<D, F, P> {
}
