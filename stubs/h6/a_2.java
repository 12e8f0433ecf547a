// Stand-in for jdeferred's org.jdeferred.AlwaysCallback under its renamed name (h6 = org.jdeferred);
// the state comes as the renamed Promise.State (i_2.a_2).
package h6;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public interface a_2 extends AlwaysCallback<Object, Object> {
    void a(i_2.a_2 state, Object resolved, Object rejected);

    @Override
    default void onAlways(Promise.State state, Object resolved, Object rejected) {
        a(i_2.a_2.of(state), resolved, rejected);
    }
}
