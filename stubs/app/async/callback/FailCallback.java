// Stand-in for jdeferred's org.jdeferred.FailCallback under a renamed name (app.async.callback.FailCallback, method onFail).
package app.async.callback;

public interface FailCallback<T> extends org.jdeferred.FailCallback<T> {
}
