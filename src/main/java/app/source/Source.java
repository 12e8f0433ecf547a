/*
 * Holds a resource and releases it through its single close method.
 */
package app.source;

/**
 * Something that holds a resource until it is closed; ErrorCodes.closeAndCreate closes it before
 * building its result.
 */
public interface Source {
    void close();
}
