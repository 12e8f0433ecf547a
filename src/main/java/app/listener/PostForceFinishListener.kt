/*
 * A success callback that, for kind 1, calls onDataSynced on the activity whatever result arrives;
 * other kinds, and the result itself, are ignored.
 */
package app.listener

import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import h6.c

/**
 * Runs when the content sync started after a session reset has succeeded; [kind] 1 tells the
 * activity that its data is synced again.
 */
class PostForceFinishListener(private val activity: GenericPublusApplicationActivity, private val kind: Int) : c<Any?> {
    override fun a(result: Any?) {
        when (kind) {
            1 -> activity.onDataSynced()
        }
    }
}
