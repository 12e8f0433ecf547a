/*
 * Supplies the viewer's reversible seek bar on each call by looking up the seekBar view in the
 * host and casting it.
 */
package app.epub.viewer

import app.lifecycle.ActivityHost
import com.talbeza.android.publus.epub.widget.ReversibleSeekBar
import jp.omni7.sevennet_br.R

class SeekBarProvider2(private val activity: ActivityHost) : (() -> ReversibleSeekBar) {
    override fun invoke(): ReversibleSeekBar {
        return activity.findView(R.id.seekBar) as ReversibleSeekBar
    }
}
