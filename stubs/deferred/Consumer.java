// Stand-in for jdeferred's org.jdeferred.DoneCallback under a renamed name (deferred.Consumer, method onResult).
package deferred;

import org.jdeferred.DoneCallback;

public interface Consumer extends DoneCallback<Object> {
    void onResult(Object result);

    @Override
    default void onDone(Object result) { onResult(result); }
}
