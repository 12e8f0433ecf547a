// Stand-in for jdeferred's org.jdeferred.DonePipe under its renamed name (h6 = org.jdeferred): b = pipeDone.
// The pipe returns one of the app's promises (h6.i_2); jdeferred gets the promise it hands on to.
package h6;

import app.async.deferred.PromiseBase;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;

public interface d<D, D_OUT, F_OUT, P_OUT> extends DonePipe<D, D_OUT, F_OUT, P_OUT> {
    i_2<D_OUT, F_OUT, P_OUT> b(D result);

    @Override
    default Promise<D_OUT, F_OUT, P_OUT> pipeDone(D result) { return PromiseBase.jdeferred(b(result)); }
}
