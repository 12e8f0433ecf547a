/*
 * Downloads every configured font synchronously with the FontManager's OkHttp client. Each font is
 * saved under <files dir>/fonts with the name from toEncryptedName. The body is written to a
 * ".tmp" sibling first and then renamed, so the final name only appears once the file is complete.
 */
package app.storage

import java.io.File
import java.io.IOException
import java.util.concurrent.Callable
import okhttp3.Request
import okio.buffer
import okio.sink

internal class FontDownloader(owner: FontManager) : Callable<Unit> {

    private val client = owner.client
    private val storage = owner.directory
    private val fonts = owner.fontUrls

    override fun call() {

        fonts.value.forEach {
            val url = it.second
            val name = FontManager.toEncryptedName(it.first)
            val path = "${storage.value.absolutePath}/fonts/$name"
            val destination = File(path)

            // ディレクトリがなければ作成
            val directory = File(destination.parent)
            if (!directory.exists()) {
                directory.mkdirs()
            }

            val request = Request.Builder()
                    .url(url)
                    .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-success status throws with the error body text as the message. This
                    // stops the loop, and fonts saved earlier in the loop stay on disk.
                    throw IOException(response.body()?.string())
                }

                val temp = File("$path.tmp")
                temp.sink().buffer().use { sink ->
                    sink.writeAll(response.body()!!.source())
                }
                if (!temp.renameTo(destination)) {
                    temp.delete()
                    throw IOException("Could not move font to $path")
                }
            }
        }
    }
}
