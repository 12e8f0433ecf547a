// Stand-in for kotlinx.coroutines' thread-context helpers (updateThreadContext, restoreThreadContext,
// NO_THREAD_ELEMENTS) under the renamed name app.continuations.ThreadContexts (kotlinx-coroutines is
// not on the class path). No context here carries thread-context elements, so nothing is installed.
package app.continuations;

import app.marker.NamedMarker;

import kotlin.coroutines.CoroutineContext;

public final class ThreadContexts {
    public static final NamedMarker NO_ELEMENTS = new NamedMarker("NO_THREAD_ELEMENTS");

    private ThreadContexts() {
    }

    /** Installs the context's thread-context elements; returns what restore must put back. */
    public static Object update(CoroutineContext context, Object countOrElement) {
        // Installs nothing and restore puts nothing back, unlike kotlinx.coroutines'
        // ThreadContextElements.
        return NO_ELEMENTS;
    }

    public static void restore(CoroutineContext context, Object oldState) {
    }
}
