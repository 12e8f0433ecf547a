// Stand-in for jdeferred's org.jdeferred.Promise as seen untyped (renamed): a task whose end can be
// listened to. Always-callbacks are jdeferred's; the renamed h6.a_2 is one of them.
package promise;

import org.jdeferred.AlwaysCallback;

public interface ListenableTask {
    ListenableTask a(h6.a_2 callback);

    /** The same, for a Kotlin lambda (state, resolved, rejected). */
    ListenableTask always(kotlin.jvm.functions.Function3<Object, Object, Object, kotlin.Unit> callback);
}
