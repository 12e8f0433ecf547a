/*
 * Supplies the configured font name and URL pairs. FontManager's init already rejects a null or
 * empty list.
 */
package app.storage

import com.talbeza.android.ebook.common.api.ApiConfigurationCommon
import java.net.URL

class FontUrlsProvider(private val configuration: ApiConfigurationCommon) : () -> List<Pair<String, URL>> {
    override fun invoke(): List<Pair<String, URL>> = configuration.fontUrls!!
}
