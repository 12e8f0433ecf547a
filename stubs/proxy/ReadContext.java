// Stand-in for io.realm.internal.Row under the name proxy.ReadContext.
package proxy;

public interface ReadContext extends io.realm.internal.Row {
}
