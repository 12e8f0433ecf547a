// Stand-in for Chromium's mojo bindings (jp.welvimex.chromium.mojo.bindings): encoded bytes and
// the handles sent with them.
package jp.welvimex.chromium.mojo.bindings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public final class Message {
    private final ByteBuffer data;
    private final List<?> handles;

    public Message(ByteBuffer data, List<?> handles) {
        this.data = data.order(ByteOrder.LITTLE_ENDIAN);
        this.handles = handles;
    }

    public ByteBuffer getData() {
        return data;
    }

    public List<?> getHandles() {
        return handles;
    }
}
