/*
 * Turns a failed Retrofit response into a readable message. A 503 body is parsed as HTML and its
 * maintenance text is pulled out. Any other error body is read as JSON into ErrorResponse.
 */
@file:JvmName("ResponseExtensions")

package com.talbeza.android.ebook.common.api

import retrofit2.Response
import com.squareup.moshi.JsonAdapter
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.TextNode
import org.jsoup.safety.Whitelist
import app.bookshelf.series.ViewerUtils.unescapeHtml
import java.io.IOException

val UNPROCESSABLE_ENTITY = 422
val UPGRADE_REQUIRED = 426

/**
 * Call this only on a failed response, because a successful one throws IllegalStateException.
 */
fun <T> Response<T>.errorMessage(errorAdapter: JsonAdapter<ErrorResponse>): String? = when {
    isSuccessful -> throw IllegalStateException("This is a successful response.")
    code() == 503 -> {        // メンテナンス中
        val doc = Jsoup.parse(errorBody()!!.string(), "")
        doc?.maintenanceMessage
    }
    else -> parseErrorJson(errorAdapter) // リクエストエラー
}

val Document.maintenanceMessage: String?
    get() {
        // Turns off pretty printing so that each paragraph's html() keeps its source layout
        // instead of being reindented.
        outputSettings(Document.OutputSettings().apply { prettyPrint(false) })
        val separator = System.getProperty("line.separator")
        // なぜかレスポンスの改行が通してメンテ文に入ってくるので削除
        val linePattern = Regex("\\\\\\\\n\\s*")
        val lineSuffixPattern = Regex("\\s+<")

        // Only the first section is read, and the result is null when it has no p elements.
        return getElementsByTag("section").firstOrNull()?.getElementsByTag("p")?.let {
            if (it.isNotEmpty()) it.map { pWithIndent ->
                // htmlのあとにわからないタグが入ってくる場合があるのと、通してメンテ文におかしなタグが入ってくる
                Jsoup.parse(
                        pWithIndent.html().lines().map {
                            it.trim()
                        }.joinToString(""),
                        "").apply {
                    // Puts a backslash marker after each <br>, and linePattern later turns that
                    // marker and its following whitespace into a real newline.
                    select("br").forEach { br ->
                        val text = TextNode("\\\\n")
                        // insert the text node right after the <br>
                        br.after(text)
                    }
                }.html().let {
                    linePattern.replace(it, "\n")
                }.let {
                    lineSuffixPattern.replace(it, "<")
                }.let {
                    // Whitelist.none() drops every remaining tag and keeps only the text.
                    Jsoup.clean(it, "", Whitelist.none(), Document.OutputSettings().apply {
                        prettyPrint(false)
                    }).trim()
                }
            }.joinToString(separator = separator).let(::unescapeHtml)
            else null
        }
    }

private fun <T> Response<T>.parseErrorJson(errorAdapter: JsonAdapter<ErrorResponse>): String? = try {
    errorAdapter.fromJson(errorBody()!!.string())!!.errorDescription
} catch (e: IOException) {
    // When reading the body throws IOException, the HTTP status message is returned instead.
    message()
}
