@file:JvmName("ResponseExtensions")

package com.talbeza.android.ebook.common.api

import retrofit2.Response
import s4.o_2
import m6.e_2
import util.unescapeHtml
import java.io.IOException

val UNPROCESSABLE_ENTITY = 422
val UPGRADE_REQUIRED = 426

fun <T> Response<T>.errorMessage(errorAdapter: o_2<ErrorResponse>): String? = when {
    // Calling this on a successful response throws IllegalStateException, so check isSuccessful
    // first.
    isSuccessful -> throw IllegalStateException("This is a successful response.")
    code() == 503 -> {        // メンテナンス中
        val parser = n6.b_2()
        val doc = parser.c(errorBody()!!.string(), "", n6.e_2(0, 0))
        doc?.maintenanceMessage
    }
    else -> parseErrorJson(errorAdapter) // リクエストエラー
}

val e_2.maintenanceMessage: String?
    get() {
        this.h = e_2.a_2().apply { d = false }
        val separator = System.getProperty("line.separator")
        // なぜかレスポンスの改行が通してメンテ文に入ってくるので削除
        val linePattern = Regex("\\\\\\\\n\\s*")
        // Drops whitespace before a tag, e.g. "a  <b>" becomes "a<b>".
        val lineSuffixPattern = Regex("\\s+<")

        return w("section").firstOrNull()?.w("p")?.let {
            // An empty p list gives null rather than an empty string.
            if (it.isNotEmpty()) it.map { pWithIndent ->
                // htmlのあとにわからないタグが入ってくる場合があるのと、通してメンテ文におかしなタグが入ってくる
                n6.k_2().c(
                        pWithIndent.x().lines().map {
                            // Source line breaks vanish here, so only br markers become newlines.
                            it.trim()
                        }.joinToString(""),
                        "",
                        n6.e_2(0, 0)).apply {
                    C("br").forEach { br ->
                        val text = m6.k_2("\\\\n", "")
                        // insert the text node right after the <br>
                        a0.e_2.i(br.a)
                        br.a.b(br.e + 1, text)
                    }
                }.x().let {
                    linePattern.replace(it, "\n")
                }.let {
                    lineSuffixPattern.replace(it, "<")
                }.let {
                    k6.e_2.a(it, o6.b_2(), e_2.a_2().apply {
                        d = false
                    }).trim()
                }
            }.joinToString(separator = separator).unescapeHtml()
            else null
        }
    }

/**
 * Only IOException is caught; a null body or null fromJson result throws NullPointerException.
 */
private fun <T> Response<T>.parseErrorJson(errorAdapter: o_2<ErrorResponse>): String? = try {
    errorAdapter.fromJson(errorBody()!!.string())!!.errorDescription
} catch (e: IOException) {
    message()
}
