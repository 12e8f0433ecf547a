// Stand-in for jdeferred's org.jdeferred.FailCallback under a renamed name (app.async.ResultCallback, method onResult).
package app.async;

import org.jdeferred.FailCallback;

public interface ResultCallback<T> extends FailCallback<T> {
    void onResult(T result);

    @Override
    default void onFail(T result) { onResult(result); }
}
