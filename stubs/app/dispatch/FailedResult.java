// Stand-in for kotlinx.coroutines' CompletedExceptionally under the renamed name
// app.dispatch.FailedResult (kotlinx-coroutines is not on the class path): a state holding a failure.
package app.dispatch;

/**
 * Keeps no handled flag, unlike kotlinx.coroutines' CompletedExceptionally.
 */
public final class FailedResult {
    public final Throwable cause;

    public FailedResult(Throwable cause) {
        this.cause = cause;
    }

    @Override
    public String toString() {
        return "FailedResult[" + cause + ']';
    }
}
