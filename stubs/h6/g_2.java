// Stand-in for jdeferred's org.jdeferred.ProgressCallback under its renamed name (h6 = org.jdeferred);
// its users take progress untyped.
package h6;

import org.jdeferred.ProgressCallback;

public interface g_2 extends ProgressCallback<Object> {
    void a(Object progress);

    @Override
    default void onProgress(Object progress) { a(progress); }
}
