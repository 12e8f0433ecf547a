// Stand-in for jdeferred's org.jdeferred.impl.DeferredObject under a renamed name (jdeferredimpl).
package jdeferredimpl;

public class DeferredObject<D, F, P> extends j6.d<D, F, P> implements jdeferred.Promise<D, F, P> {
    public jdeferred.Promise<D, F, P> promise() { return this; }
}
