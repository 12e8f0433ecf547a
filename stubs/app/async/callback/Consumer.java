// Stand-in for jdeferred's org.jdeferred.DoneCallback under a renamed name (app.async.callback.Consumer, method accept).
package app.async.callback;

import org.jdeferred.DoneCallback;

public interface Consumer<T> extends DoneCallback<T> {
    void accept(T result);

    @Override
    default void onDone(T result) { accept(result); }
}
