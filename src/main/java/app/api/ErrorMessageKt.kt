package app.api

import app.bookshelf.series.ViewerUtils.unescapeHtml
import com.talbeza.android.ebook.common.api.ErrorResponse
import java.io.IOException
import java.net.HttpURLConnection
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import retrofit2.Response
import com.squareup.moshi.JsonAdapter

/**
 * Retrofit の Response がエラーを表す場合メッセージを抽出する
 *
 * ### エラーメッセージ extract 方針
 * 1. HTTP Status によっては JSON ではなく HTML のレスポンスが返ってくる場合がある。
 * 2. 基本的に JSON には errorDescription という description に対応するエラーメッセージがある。
 * 3. JSON を読めなかった場合は error response の message の値を返す。
 * @param response extract対象のResponse
 * @param errorAdapter errorDescriptionをextractするためのJsonAdapter
 * @return extractに成功した場合はエラーメッセージを返す、失敗したらnullを返す。
 */
internal fun <T> extractErrorMessage(response: Response<T>,
                                     errorAdapter: JsonAdapter<ErrorResponse>
): String? {
    // Callers must pass only a failed response; a successful one throws instead of returning null.
    if (response.isSuccessful) {
        throw IllegalStateException("This is a successful response.")
    }

    // 503 のときだけ HTML が返ってくる
    return if (response.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
        // A 503 body is read as HTML; every other failing code goes to the JSON branch below.
        val htmlString = response.errorBody()!!.string()
        val htmlDocument = Jsoup.parse(htmlString, "")
        if (htmlDocument != null) {
            Document.OutputSettings().also {
                it.prettyPrint(false)
            }.let {
                htmlDocument.outputSettings(it)
            }

            // 出力フォーマット用オプション
            val separator = System.getProperty("line.separator")
            // Matches two literal backslashes followed by n, plus any whitespace after them.
            val regexNewLine = Regex("""\\\\n\s*""")
            val regexSpace = Regex("""\s+<""")

            // sectionに対応するタグ要素を返す
            val sections = htmlDocument.getElementsByTag("section")

            // section に含まれる p タグのテキストだけ取得
            val pTexts = sections.firstOrNull()?.getElementsByTag("p")
            // Null when there is no section, or when the first section has no p element; later
            // sections are never read.
            if (pTexts.isNullOrEmpty()) null else {
                val pTextsString = pTexts.joinToString(
                        separator = separator,
                        transform = HtmlToTextConverter(regexNewLine, regexSpace))
                unescapeHtml(pTextsString)
            }
        } else null
    } else {
        // Only IOException falls back to the HTTP reason phrase; a null body or null parse result
        // throws from !! instead.
        try {
            errorAdapter.fromJson(response.errorBody()!!.string())!!.errorDescription
        } catch (ioException: IOException) {
            response.message()
        }
    }
}
