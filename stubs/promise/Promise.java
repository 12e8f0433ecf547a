// Stand-in for jdeferred's org.jdeferred.impl.DeferredObject under a renamed name (promise.Promise).
package promise;

public class Promise<D, F, P> extends j6.d<D, F, P> {
}
