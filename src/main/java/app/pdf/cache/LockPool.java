/*
 * Gives out one monitor per name, so work on the same name serializes while different names
 * proceed in parallel. putIfAbsent makes racing callers share one object, and entries are never
 * removed.
 */
package app.pdf.cache;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;

public final class LockPool {
    public static final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    @NonNull
    public static Object getLock(@NonNull String name) {
        Object lock = locks.get(name);
        if (lock != null) return lock;
        Object newLock = new Object();
        Object existing = locks.putIfAbsent(name, newLock);
        return existing != null ? existing : newLock;
    }
}
