// Stand-in for jdeferred's org.jdeferred.impl.DeferredObject under its renamed name (j6 = org.jdeferred.impl).
package j6;

import org.jdeferred.impl.DeferredObject;

public class d<D, F, P> extends b_2<D, F, P> {
    public d() {}
    protected d(DeferredObject<D, F, P> deferred) { super(deferred); }
}
