/*
 * Thread that copies an input stream into a pipe's output stream until end of stream, then closes
 * both streams. IO failures are logged, except broken pipe, which occurs when the reading side has
 * closed.
 */
package app.bookreader;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.log.LogUtils;

public final class PipeWriter extends Thread {

    public final long limit;

    public final InputStream input;

    public final OutputStream output;

    public PipeWriter(
            long limit,
            InputStream input,
            ParcelFileDescriptor.AutoCloseOutputStream output) {
        super("OcfContentProvider pipe writer");

        this.limit = limit;
        this.input = input;
        this.output = output;
    }

    @Override
    public void run() {
        try {
            // The buffer is 10 KiB, shrunk for a smaller positive limit, e.g. a limit of 4000
            // gives a 4000-byte buffer; the limit only sizes the buffer, and copying continues to
            // end of stream.
            int bufferSize = 10 * 1024;
            if (limit > 0 && bufferSize > limit) bufferSize = (int) limit;
            byte[] buf = new byte[bufferSize];
            while (true) {
                int read = input.read(buf);
                // read returns -1 at end of stream; the finally block still closes both streams.
                if (read < 0) return;
                output.write(buf, 0, read);
            }
        } catch (IOException e) {
            String message = e.getMessage();
            // A broken pipe is detected by its message text and is not logged.
            if (!"Broken pipe".equals(message)) {
                LogUtils.logWarnWithError("", e);
            }
        } finally {
            // Each close is attempted separately, so a failure closing the input still lets the
            // output close.
            try {
                input.close();
            } catch (IOException ignored) {
            }
            try {
                output.close();
            } catch (IOException ignored) {
            }
        }
    }
}
