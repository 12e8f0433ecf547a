// Part of the in-memory stand-in for Realm: the native core (tables, rows, column keys) that generated
// proxy code writes through is not there; the in-memory store keeps model objects directly.
package io.realm.internal;

public final class Native {
    private Native() {
    }

    public static UnsupportedOperationException unavailable() {
        return new UnsupportedOperationException("Realm's native core is not available; the in-memory store keeps model objects directly");
    }
}
