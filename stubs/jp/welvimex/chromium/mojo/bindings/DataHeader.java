// Stand-in for Chromium's mojo bindings (jp.welvimex.chromium.mojo.bindings): the 8-byte header
// of an encoded struct, its size in bytes and its version.
package jp.welvimex.chromium.mojo.bindings;

public final class DataHeader {
    public static final int HEADER_SIZE = 8;

    public final int size;
    public final int elementsOrVersion;

    public DataHeader(int size, int elementsOrVersion) {
        this.size = size;
        this.elementsOrVersion = elementsOrVersion;
    }
}
