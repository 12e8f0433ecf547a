// Stand-in for io.realm.internal.Util (Realm Java 10).
package io.realm.internal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Util {
    /** toSet */
    @SafeVarargs
    public static <T> Set<T> b(T... items) {
        return new HashSet<>(Arrays.asList(items));
    }
}
