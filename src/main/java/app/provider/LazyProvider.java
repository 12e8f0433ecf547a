/*
 * Holds one source supplied later, with readers comparing current to UNSET by reference. current
 * is volatile, so a source written on the main thread is seen by other threads; sink is a plain
 * field.
 */
package app.provider;

/**
 * A provider whose source is handed over later, once (SwitchTaskRunnable does it on the main
 * thread): until then {@link #current} is {@link #UNSET}, and a {@link Sink} waiting for the source
 * is told when it arrives.
 */
public final class LazyProvider<T> {
    /** Marks a provider whose source has not been handed over yet. */
    public static final Object UNSET = new Object();

    /** The source, or UNSET. */
    public volatile Object current = UNSET;

    /** Told once the source arrives; null when nothing waits. */
    public Sink<T> sink;

    public interface Sink<T> {
        void onProvided(Provider<T> provider);
    }
}
