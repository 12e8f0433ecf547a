// Stand-in for jdeferred android's org.jdeferred.android.DeferredAsyncTask under its renamed name
// (i6 = org.jdeferred.android): a = doInBackgroundSafe.
package i6;

public abstract class g_2<Params, Progress, Result>
        extends org.jdeferred.android.DeferredAsyncTask<Params, Progress, Result> {
    @SuppressWarnings("unchecked")
    protected abstract Result a(Params... params) throws Exception;

    @SafeVarargs
    @Override
    protected final Result doInBackgroundSafe(Params... params) throws Exception {
        return a(params);
    }
}
