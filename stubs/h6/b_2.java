// Stand-in for jdeferred's org.jdeferred.DeferredFutureTask under its renamed name (h6 = org.jdeferred).
package h6;

import java.util.concurrent.Callable;

public class b_2<D> extends org.jdeferred.DeferredFutureTask<D, Void> {
    public b_2(Callable<D> callable) { super(callable); }
}
