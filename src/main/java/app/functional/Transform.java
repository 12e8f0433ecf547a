/*
 * A single-method function from T to R, invoked through call.
 */
package app.functional;

public interface Transform<T, R> {
    R call(T param);
}
