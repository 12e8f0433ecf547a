// Stand-in for jdeferred's org.jdeferred.impl.DeferredObject under a renamed name (deferred.DeferredResult).
package deferred;

public class DeferredResult<D, F, P> extends j6.d<D, F, P> {
}
