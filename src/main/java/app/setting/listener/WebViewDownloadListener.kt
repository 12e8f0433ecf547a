/*
 * Hands any download started in the settings web view to another app through an ACTION_VIEW intent
 * on the URL. The user agent, disposition, MIME type and length are ignored.
 */
package app.setting.listener

import android.content.Intent
import android.net.Uri
import android.webkit.DownloadListener
import com.talbeza.android.publus.setting.SettingWebViewActivity

class WebViewDownloadListener(private val activity: SettingWebViewActivity) : DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
