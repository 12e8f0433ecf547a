// Stand-in for jdeferred's org.jdeferred.FailCallback under its renamed name (h6 = org.jdeferred).
package h6;

import org.jdeferred.FailCallback;

public interface e_2<F> extends FailCallback<F> {
    void a(F result);

    @Override
    default void onFail(F result) { a(result); }
}
