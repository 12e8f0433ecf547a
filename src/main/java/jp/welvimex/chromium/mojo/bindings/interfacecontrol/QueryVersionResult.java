/*
 * Carries one int, version, in a 16-byte struct: 8 bytes of header, then the int at offset 8.
 * encode writes the header and then the int through the sub-encoder it gets back. decode validates
 * the header, builds the instance with the header's version, then reads the int from the same
 * offset, so both sides must keep offset 8 in step.
 */
package jp.welvimex.chromium.mojo.bindings.interfacecontrol;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.welvimex.chromium.mojo.bindings.DataHeader;
import jp.welvimex.chromium.mojo.bindings.Decoder;
import jp.welvimex.chromium.mojo.bindings.Encoder;
import jp.welvimex.chromium.mojo.bindings.Message;
import jp.welvimex.chromium.mojo.bindings.Struct;

public final class QueryVersionResult extends Struct {

    /**
     * 8 header bytes plus a 4-byte int at offset 8 make 12; the remaining 4 bytes are never
     * written or read.
     */
    private static final int STRUCT_SIZE = 16;
    private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {
            new DataHeader(16, 0)
    };
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

    public int version;

    public QueryVersionResult() {
        this(0);
    }

    /**
     * This parameter is the struct version handed to Struct, not the public version field, which
     * stays 0 until decode or a caller sets it.
     */
    private QueryVersionResult(int version) {
        super(STRUCT_SIZE, version);
    }

    public static QueryVersionResult decode(Decoder decoder) {
        if (decoder == null) {
            return null;
        }
        // Raised here and lowered in finally, so the depth is restored even if validation or
        // readInt throws.
        decoder.increaseStackDepth();
        try {
            DataHeader mainDataHeader =
                    decoder.readAndValidateDataHeader(VERSION_ARRAY);
            QueryVersionResult result = new QueryVersionResult(mainDataHeader.elementsOrVersion);
            result.version = decoder.readInt(8);
            return result;
        } finally {
            decoder.decreaseStackDepth();
        }
    }

    public static QueryVersionResult deserialize(ByteBuffer data) {
        return deserialize(new Message(data, new ArrayList<>()));
    }

    public static QueryVersionResult deserialize(Message message) {
        return decode(new Decoder(message));
    }

    @Override
    public final void encode(Encoder encoder) {
        Encoder encoder0 = encoder.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
        encoder0.encode(this.version, 8);
    }

}
