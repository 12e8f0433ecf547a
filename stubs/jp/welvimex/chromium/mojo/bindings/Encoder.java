// Stand-in for Chromium's mojo bindings (jp.welvimex.chromium.mojo.bindings): writes a struct's
// header and fields little-endian into a buffer.
package jp.welvimex.chromium.mojo.bindings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Encoder {
    private final ByteBuffer buffer;
    private final int base;

    public Encoder(ByteBuffer buffer, int base) {
        this.buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.base = base;
    }

    /** Writes the struct header here and returns the encoder for the struct's fields. */
    public Encoder getEncoderAtDataOffset(DataHeader header) {
        // Writes at base; Chromium's claims new space in a growable buffer first.
        buffer.putInt(base, header.size);
        buffer.putInt(base + 4, header.elementsOrVersion);
        return this;
    }

    public void encode(int value, int offset) {
        buffer.putInt(base + offset, value);
    }
}
