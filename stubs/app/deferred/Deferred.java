// Stand-in for jdeferred's org.jdeferred.impl.DeferredObject under a renamed name (app.deferred.Deferred).
package app.deferred;

public class Deferred<D, F, P> extends j6.d<D, F, P> {
}
