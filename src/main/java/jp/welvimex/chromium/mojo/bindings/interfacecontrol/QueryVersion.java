/*
 * Serializes an empty struct whose whole 8-byte size is the data header. encode emits that header
 * from DEFAULT_STRUCT_INFO, and decode rebuilds an instance from the header's version. deserialize
 * goes from ByteBuffer to Message to Decoder to decode.
 */
package jp.welvimex.chromium.mojo.bindings.interfacecontrol;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.welvimex.chromium.mojo.bindings.DataHeader;
import jp.welvimex.chromium.mojo.bindings.Decoder;
import jp.welvimex.chromium.mojo.bindings.Encoder;
import jp.welvimex.chromium.mojo.bindings.Message;
import jp.welvimex.chromium.mojo.bindings.Struct;

public final class QueryVersion extends Struct {

    private static final int STRUCT_SIZE = 8;
    private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {
            new DataHeader(8, 0)
    };
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

    public QueryVersion() {
        this(0);
    }

    private QueryVersion(int version) {
        super(STRUCT_SIZE, version);
    }

    public static QueryVersion decode(Decoder decoder) {
        if (decoder == null) {
            return null;
        }
        decoder.increaseStackDepth();
        try {
            DataHeader mainDataHeader =
                    decoder.readAndValidateDataHeader(VERSION_ARRAY);
            // The header's elementsOrVersion becomes the struct version; with no fields, nothing
            // else is read.
            QueryVersion result = new QueryVersion(mainDataHeader.elementsOrVersion);
            return result;
        } finally {
            decoder.decreaseStackDepth();
        }
    }

    public static QueryVersion deserialize(ByteBuffer data) {
        // Wraps the bytes in a Message with an empty list and decodes through a new Decoder, so a
        // null decoder never reaches decode from here.
        return deserialize(new Message(data, new ArrayList<>()));
    }

    public static QueryVersion deserialize(Message message) {
        return decode(new Decoder(message));
    }

    @Override
    public final void encode(Encoder encoder) {
        // The returned sub-encoder is not kept because there are no fields to write after the
        // header.
        encoder.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
    }

}
