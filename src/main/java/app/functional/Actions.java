/*
 * Provides EMPTY, one shared no-op that serves as both an Action0 and an Action1 and ignores any
 * argument it receives.
 */
package app.functional;

import rx.functions.Action0;
import rx.functions.Action1;

public final class Actions {

    public static final EmptyAction EMPTY = new EmptyAction();

    public static final class EmptyAction<T0, T1, T2, T3, T4, T5, T6, T7, T8> implements Action0, Action1<T0> {
        @Override
        public final void call() { }

        @Override
        public final void call(T0 value) { }
    }
}
