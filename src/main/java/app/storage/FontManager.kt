package app.storage

import android.content.Context
import androidx.annotation.VisibleForTesting
import app.async.ResultCallback
import app.bookshelf.content.ErrorCallback
import app.content.repository.FontProvider
import app.error.ApiResult
import com.talbeza.android.ebook.common.api.ApiConfigurationCommon
import com.talbeza.android.publus.epub.EpubViewerActivity
import java.io.File
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient

@VisibleForTesting
class FontManager(
    context: EpubViewerActivity,
    apiConfiguration: ApiConfigurationCommon
) : FontProvider {
    @VisibleForTesting
    internal val context: Context = context

    init {
        // Construction fails unless at least one font URL is configured.
        if (apiConfiguration.fontUrls == null || apiConfiguration.fontUrls.isEmpty()) {
            throw RuntimeException("This repository requires one font setting at least.")
        }
    }

    internal val directory: Lazy<File> = lazy(FilesDirProvider( this ))
    internal val client: OkHttpClient = apiConfiguration.fileOkHttpClient
    internal val fontUrls: Lazy<List<Pair<String, URL>>> = lazy( FontUrlsProvider(configuration = apiConfiguration) )

    /**
     * フォントファイルがあるかを判定する。
     *
     * @return フォントファイルがあればtrue、なければfalse
     */
    override fun hasFonts(): Boolean {
        // True only when every configured font file exists; only presence is checked, not
        // contents.
        fontUrls.value.forEach {
            val name = toEncryptedName(it.first)
            val destination = File("${directory.value.absolutePath}/fonts/$name")

            if (!destination.exists()){
                return false
            }
        }

        return true
    }

    /**
     * 最新のフォントファイルを取得する。
     * フォントファイルは最新のものがあっても上書きされる。
     */
    override fun download(): j6.d<Unit, ApiResult, Any?> =
        j6.d<Unit, ApiResult, Any?>().also { promise ->
            if (!started.getAndSet(true)) {
                val task = i6.a_2().c(h6.b_2(FontDownloader(owner = this))) as j6.b_2<Any?, Any?, Any?>
                task.b(CallbackHandler(promise, 0))
                // A failed download can be tried again.
                task.c(ResultCallback<Any?> { started.set(false) })
                task.c(ErrorCallback(promise, 1))
                task.a(ContentBodyErrorCallback())
            } else {
                // Every call while a download runs or after one succeeded, on any FontManager, gets a
                // promise rejected with CancellationException.
                promise.m(ApiResult(CancellationException()))
            }
        }

    companion object {
        /**
         * Shared by all instances and reset only when a download fails, so at most one download
         * runs at a time and one that succeeded is not run again in this process.
         */
        @VisibleForTesting
        private val started = AtomicBoolean(false)

        // .otf.so / .ttf.so の末尾を .enc に置き換える。それ以外はそのまま返す
        @JvmStatic
        fun toEncryptedName(name: String): String =
            if (name.contains(Regex(".otf.so$"))) {
                name.replaceFirst(".otf.so$".toRegex(), ".otf.enc")
            } else if (name.contains(Regex(".ttf.so$"))) {
                name.replaceFirst(".ttf.so$".toRegex(), ".ttf.enc")
            } else {
                name
            }
    }
}
