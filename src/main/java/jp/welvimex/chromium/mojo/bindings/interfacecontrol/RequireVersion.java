/*
 * Holds a single int, version, in a 16-byte struct made of an 8-byte header and the int at offset
 * 8. encode writes the header, then the int through the returned sub-encoder. decode checks the
 * header against VERSION_ARRAY before reading the int, and deserialize reaches decode by way of a
 * Message and a Decoder.
 */
package jp.welvimex.chromium.mojo.bindings.interfacecontrol;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.welvimex.chromium.mojo.bindings.DataHeader;
import jp.welvimex.chromium.mojo.bindings.Decoder;
import jp.welvimex.chromium.mojo.bindings.Encoder;
import jp.welvimex.chromium.mojo.bindings.Message;
import jp.welvimex.chromium.mojo.bindings.Struct;

public final class RequireVersion extends Struct {

    private static final int STRUCT_SIZE = 16;
    private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {
            new DataHeader(16, 0)
    };
    private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

    /**
     * Lives at byte offset 8, right after the header; for example, a value of 3 is written to
     * bytes 8 to 11 and read back from there.
     */
    public int version;

    public RequireVersion() {
        this(0);
    }

    private RequireVersion(int version) {
        super(STRUCT_SIZE, version);
    }

    public static RequireVersion decode(Decoder decoder) {
        if (decoder == null) {
            return null;
        }
        decoder.increaseStackDepth();
        try {
            DataHeader mainDataHeader =
                    decoder.readAndValidateDataHeader(VERSION_ARRAY);
            // elementsOrVersion from the checked header sets the struct version; the field of the
            // same name is filled separately on the next line.
            RequireVersion result = new RequireVersion(mainDataHeader.elementsOrVersion);
            result.version = decoder.readInt(8);
            return result;
        } finally {
            decoder.decreaseStackDepth();
        }
    }

    /**
     * The bytes go into a Message with an empty list, then a new Decoder, so decode's null check
     * is never hit through this path.
     */
    public static RequireVersion deserialize(ByteBuffer data) {
        return deserialize(new Message(data, new ArrayList<>()));
    }

    public static RequireVersion deserialize(Message message) {
        return decode(new Decoder(message));
    }

    @Override
    public final void encode(Encoder encoder) {
        Encoder encoder0 = encoder.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
        encoder0.encode(this.version, 8);
    }

}
