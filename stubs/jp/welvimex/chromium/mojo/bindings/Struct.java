// Stand-in for Chromium's mojo bindings (jp.welvimex.chromium.mojo.bindings): base of generated
// structs, with their encoded size and version.
package jp.welvimex.chromium.mojo.bindings;

public abstract class Struct {
    private final int encodedBaseSize;
    private final int version;

    protected Struct(int encodedBaseSize, int version) {
        this.encodedBaseSize = encodedBaseSize;
        this.version = version;
    }

    public abstract void encode(Encoder encoder);
}
