/*
 * Does one of two actions picked by strategy on a target cast to the matching type; other strategy
 * values do nothing, and a mismatched target throws ClassCastException.
 */
package app.tasks

import android.view.View
import com.talbeza.android.publus.store.activity.StoreWebViewActivity

// strategy 0: 指定時間待機する, 1: プログレスバーを表示する
class TaskRunnable (val target:Any,val strategy:Int): Runnable {

    override fun run() {
        when (strategy) {
            0 -> {target as CacheCleanupTask
                Thread.sleep(target.delay)
            }
            1 -> {
                target as StoreWebViewActivity
                target.progressBar.visibility = View.VISIBLE
            }
        }
    }
}
