// Stand-in for jdeferred's org.jdeferred.impl.PipedPromise under its renamed name (j6 = org.jdeferred.impl):
// once the source promise is done, the pipe's promise settles this one; a failure or progress of the
// source is passed on as it is. The work is done by a real org.jdeferred.impl.PipedPromise.
package j6;

import app.async.deferred.PromiseBase;
import org.jdeferred.impl.PipedPromise;

public class k_2<D, F, P, D_OUT, F_OUT, P_OUT> extends d<D_OUT, F_OUT, P_OUT> {
    public k_2(h6.i_2<D, F, P> promise, h6.d<D, D_OUT, F_OUT, P_OUT> pipe) {
        super(new PipedPromise<>(PromiseBase.jdeferred(promise), pipe, null, null));
    }
}
