// Stand-in for io.realm.internal.RealmObjectProxy under its renamed name e5.k_2 (T = realmGet$proxyState).
package e5;

import io.realm.ProxyState;

public interface k_2 {
    ProxyState T();
}
