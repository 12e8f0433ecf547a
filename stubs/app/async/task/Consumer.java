// Stand-in for jdeferred's org.jdeferred.DoneCallback under a renamed name (app.async.task.Consumer, method accept).
package app.async.task;

import org.jdeferred.DoneCallback;

public interface Consumer extends DoneCallback<Object> {
    void accept(Object result);

    @Override
    default void onDone(Object result) { accept(result); }
}
