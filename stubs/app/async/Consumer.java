// Stand-in for jdeferred's org.jdeferred.DoneCallback under a renamed name (app.async.Consumer, method onResult).
package app.async;

import org.jdeferred.DoneCallback;

public interface Consumer<T> extends DoneCallback<T> {
    void onResult(T result);

    @Override
    default void onDone(T result) { onResult(result); }
}
