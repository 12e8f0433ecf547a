/*
 * A one-method interface through which callers obtain a value of type T on demand.
 */
package app.provider;

/**
 * Supplies a value on request.
 */
public interface Provider<T> {
    T get();
}
