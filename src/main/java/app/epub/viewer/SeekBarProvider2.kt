package app.epub.viewer

import app.lifecycle.ActivityHost
import com.talbeza.android.publus.epub.widget.ReversibleSeekBar
import jp.omni7.sevennet_br.R

class SeekBarProvider2(private val activity: EpubViewerHost) : (() -> ReversibleSeekBar) {
    override fun invoke(): ReversibleSeekBar {
        // The cast throws if the seekBar view is not a ReversibleSeekBar.
        return ActivityHost.findView(activity, R.id.seekBar) as ReversibleSeekBar
    }
}
