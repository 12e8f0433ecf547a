// Stand-in for jdeferred's org.jdeferred.impl.DeferredObject under a renamed name, typed by its
// result only (app.deferred.Promise<D>).
package app.deferred;

public class Promise<D> extends j6.d<D, Object, Object> {
}
