// Stand-in for jdeferred's org.jdeferred.DoneCallback under its renamed name (h6 = org.jdeferred).
package h6;

import org.jdeferred.DoneCallback;

public interface c<D> extends DoneCallback<D> {
    void a(D result);

    @Override
    default void onDone(D result) { a(result); }
}
