/*
 * Generic callback that receives one value, which may be null.
 */
package app.bookreader;

import androidx.annotation.Nullable;

public interface ValueCallback2<T> {
    void accept(@Nullable T value);
}
