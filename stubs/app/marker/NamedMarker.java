// Stand-in for kotlinx.coroutines' internal Symbol under the renamed name app.marker.NamedMarker
// (kotlinx-coroutines is not on the class path): a unique marker object known by its name.
package app.marker;

public final class NamedMarker {
    public final String name;

    public NamedMarker(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return '<' + name + '>';
    }
}
