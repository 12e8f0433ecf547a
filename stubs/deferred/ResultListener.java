// Stand-in for jdeferred's org.jdeferred.DonePipe under a renamed name, untyped (deferred.ResultListener, method apply).
package deferred;

public interface ResultListener extends h6.d<Object, Object, Object, Object> {
    h6.i_2<Object, Object, Object> apply(Object result);

    @Override
    default h6.i_2<Object, Object, Object> b(Object result) { return apply(result); }
}
