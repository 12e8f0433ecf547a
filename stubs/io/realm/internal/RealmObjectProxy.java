// Stand-in for io.realm.internal.RealmObjectProxy (Realm Java 10).
package io.realm.internal;

import io.realm.ProxyState;

public interface RealmObjectProxy {
    ProxyState realmGet$proxyState();
}
