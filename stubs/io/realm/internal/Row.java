// Stand-in for io.realm.internal.Row (Realm Java 10).
package io.realm.internal;

public interface Row {
    long getObjectKey();
}
