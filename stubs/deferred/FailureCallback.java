// Stand-in for jdeferred's org.jdeferred.FailCallback under a renamed name (deferred.FailureCallback, method onFailure).
package deferred;

import org.jdeferred.FailCallback;

public interface FailureCallback extends FailCallback<Object> {
    void onFailure(Object result);

    @Override
    default void onFail(Object result) { onFailure(result); }
}
