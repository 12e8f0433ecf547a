// Stand-in for Chromium's mojo bindings (jp.welvimex.chromium.mojo.bindings): reads a struct's
// header and fields little-endian from a message.
package jp.welvimex.chromium.mojo.bindings;

import java.nio.ByteBuffer;

public final class Decoder {
    private static final int MAX_STACK_DEPTH = 100;

    private final ByteBuffer data;
    private int stackDepth;

    public Decoder(Message message) {
        this.data = message.getData();
    }

    public void increaseStackDepth() {
        if (++stackDepth > MAX_STACK_DEPTH)
            throw new IllegalStateException("Recursion depth limit exceeded.");
    }

    public void decreaseStackDepth() {
        --stackDepth;
    }

    /**
     * Reads the header; a known version must have exactly its size, a newer one at least the
     * size of the newest known.
     */
    public DataHeader readAndValidateDataHeader(DataHeader[] versions) {
        // The header is always read at buffer offset 0, with no base offset as in Chromium's
        // Decoder, so only a struct at the start of the message is read.
        DataHeader header = new DataHeader(data.getInt(0), data.getInt(4));
        if (header.size < DataHeader.HEADER_SIZE || header.size > data.limit())
            throw new IllegalStateException("Incorrect struct size: " + header.size);
        DataHeader newest = versions[versions.length - 1];
        if (header.elementsOrVersion <= newest.elementsOrVersion) {
            for (DataHeader known : versions) {
                if (known.elementsOrVersion == header.elementsOrVersion && known.size != header.size)
                    throw new IllegalStateException("Header doesn't correspond to any known version.");
            }
        } else if (header.size < newest.size) {
            throw new IllegalStateException("Message newer than the last known version cannot be shorter than required by the last known version.");
        }
        return header;
    }

    public int readInt(int offset) {
        return data.getInt(offset);
    }
}
