// Stand-in for jdeferred's org.jdeferred.DonePipe under a renamed name (callbacks.ResultPipe, method pipe).
package callbacks;

public interface ResultPipe<D, D_OUT, F_OUT, P_OUT> extends h6.d<D, D_OUT, F_OUT, P_OUT> {
    h6.i_2<D_OUT, F_OUT, P_OUT> pipe(D result);

    @Override
    default h6.i_2<D_OUT, F_OUT, P_OUT> b(D result) { return pipe(result); }
}
