// Stand-in for jdeferred's org.jdeferred.FailCallback under a renamed name (app.async.callback.ResultCallback, method accept).
package app.async.callback;

import org.jdeferred.FailCallback;

public interface ResultCallback extends FailCallback<Object> {
    void accept(Object result);

    @Override
    default void onFail(Object result) { accept(result); }
}
