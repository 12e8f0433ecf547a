// Stand-in for jdeferred's org.jdeferred.impl.PipedPromise under a renamed name (app.promise.ChainedTask);
// execute(timeout) is waitSafely(timeout): it waits until the chain is settled (timeout 0 or less: no limit).
package app.promise;

public class ChainedTask<D, F, P, D_OUT, F_OUT, P_OUT> extends j6.k_2<D, F, P, D_OUT, F_OUT, P_OUT> {
    public ChainedTask(h6.i_2<D, F, P> promise, h6.d<D, D_OUT, F_OUT, P_OUT> pipe) { super(promise, pipe); }

    public void execute(long timeout) throws InterruptedException { waitSafely(timeout); }
}
