/*
 * Encodes and decodes a message body with no fields. STRUCT_SIZE of 8 covers only the data header,
 * so encode writes just that header and decode reads it back. The deserialize overloads wrap raw
 * bytes into a Message, then a Decoder, and hand off to decode.
 */
package jp.welvimex.chromium.mojo.bindings.interfacecontrol;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.welvimex.chromium.mojo.bindings.DataHeader;
import jp.welvimex.chromium.mojo.bindings.Decoder;
import jp.welvimex.chromium.mojo.bindings.Encoder;
import jp.welvimex.chromium.mojo.bindings.Message;
import jp.welvimex.chromium.mojo.bindings.Struct;

public final class FlushForTesting extends Struct {

    private static final int STRUCT_SIZE = 8;
    /**
     * Only version 0, sized 8 bytes, is listed, and decode checks the incoming header against this
     * array.
     */
    private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {
            new DataHeader(8, 0)
    };
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

    public FlushForTesting() {
        this(0);
    }

    private FlushForTesting(int version) {
        super(STRUCT_SIZE, version);
    }

    public static FlushForTesting decode(Decoder decoder) {
        if (decoder == null) {
            return null;
        }
        // Depth is raised before reading and lowered in finally, so it is restored even when
        // header validation throws.
        decoder.increaseStackDepth();
        try {
            DataHeader mainDataHeader =
                    decoder.readAndValidateDataHeader(VERSION_ARRAY);
            FlushForTesting result = new FlushForTesting(mainDataHeader.elementsOrVersion);
            return result;
        } finally {
            decoder.decreaseStackDepth();
        }
    }

    public static FlushForTesting deserialize(ByteBuffer data) {
        return deserialize(new Message(data, new ArrayList<>()));
    }

    public static FlushForTesting deserialize(Message message) {
        return decode(new Decoder(message));
    }

    @Override
    public final void encode(Encoder encoder) {
        encoder.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
    }

}
