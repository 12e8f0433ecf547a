/*
 * A 64-byte array read through a ByteArrayInputStream with a DataInputStream layered on top.
 */
package jp.welvimex.android.mars.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ReadBuffer {
    public byte[] bytes = new byte[64];
    public ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
    public DataInputStream dataStream = new DataInputStream(byteStream);
}
