// Stand-in for jp.welvimex.android.brdex.BitmapRegionDecoder (a native region decoder): hands on
// to android.graphics.BitmapRegionDecoder.
package jp.welvimex.android.brdex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapRegionDecoder {
    private final android.graphics.BitmapRegionDecoder decoder;

    private BitmapRegionDecoder(android.graphics.BitmapRegionDecoder decoder) {
        this.decoder = decoder;
    }

    /** A decoder over the whole image in {@code is}. */
    public static BitmapRegionDecoder b(InputStream is) throws IOException {
        return new BitmapRegionDecoder(android.graphics.BitmapRegionDecoder.newInstance(is, false));
    }

    /** Decodes the part {@code rect} of the image. */
    public Bitmap a(Rect rect, BitmapFactory.Options options) {
        return decoder.decodeRegion(rect, options);
    }
}
