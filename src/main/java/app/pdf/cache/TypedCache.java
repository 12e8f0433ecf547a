/*
 * Pairs an LruCache with its element class, read from the subclass's generic supertype, so callers
 * can check and cast cached Objects. It must be subclassed with a concrete argument, such as new
 * TypedCache<PdfDocument>(lru) {}, or the ParameterizedType cast fails.
 */
package app.pdf.cache;

import android.util.LruCache;

import androidx.annotation.NonNull;

import java.lang.reflect.ParameterizedType;

public abstract class TypedCache<T> {
    @NonNull
    public final LruCache<String, Object> cache;
    @NonNull
    public final Class<T> type;

    public TypedCache(@NonNull LruCache<String, Object> cache) {
        this.cache = cache;
        this.type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }
}
