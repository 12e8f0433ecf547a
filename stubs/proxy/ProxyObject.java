// Stand-in for io.realm.internal.RealmObjectProxy under the name proxy.ProxyObject.
package proxy;

import io.realm.ProxyState;

public interface ProxyObject {
    ProxyState proxyState();
}
