// Stand-in for jdeferred's org.jdeferred.impl.AbstractPromise under its renamed name (j6 = org.jdeferred.impl).
package j6;

import org.jdeferred.impl.DeferredObject;

public class b_2<D, F, P> extends app.async.deferred.PromiseBase<D, F, P> {
    public b_2() {}
    protected b_2(DeferredObject<D, F, P> deferred) { super(deferred); }
}
