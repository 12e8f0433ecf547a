/*
 * Callback that receives a Bitmap once one has been created.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Bitmap;

@ContentBodyCallback
public interface BitmapReceiver {
    void onBitmapCreated(Bitmap bitmap);
}
