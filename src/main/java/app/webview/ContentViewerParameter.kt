/*
 * Carries the id, format, type and title of a book passed to the content viewer, with value
 * equality over all four fields, plus a parser that builds it from the raw viewer URL query
 * strings. The parser maps numeric codes to the ContentType and ContentFormat enums by matching
 * rawValue, and returns null rather than throwing when a number cannot be parsed or no constant
 * matches.
 */
package app.webview

import app.content.HashUtil
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.common.ContentType

/**
 * コンテンツビューワーに渡す蔵書のパラメータを保持するクラス。
 */
internal class ContentViewerParameter(
    val contentId: Long,
    val contentFormat: ContentFormat,
    val contentType: ContentType,
    val title: String
) {
    @Override
    override fun equals(other: Any?): Boolean {
        // Fields are compared in the order id, title, type, format, and the first mismatch returns
        // false.
        if (this === other) {
            return true
        } else if (other !is ContentViewerParameter) {
            return false
        } else {
            val that = other
            return if (this.contentId != that.contentId) {
                false
            } else if (this.title != that.title) {
                false
            } else if (this.contentType != that.contentType) {
                false
            } else if (this.contentFormat != that.contentFormat) {
                false
            } else {
                true
            }
        }
    }

    @Override
    override fun hashCode(): Int {
        // Folds contentId, title, contentType and contentFormat in that order with 31 as the
        // multiplier; the title is combined with the running result through HashUtil.combine.
        var result: Int = contentId.hashCode() * 31
        result = HashUtil.combine(title, result, 31)
        result = (contentType.hashCode() + result) * 31
        result = contentFormat.hashCode() + result
        return result
    }

    @Override
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("ContentViewerParameter").append("(")
        sb.append("id=").append(contentId).append(", ")
        sb.append("title=").append(title).append(", ")
        sb.append("type=").append(contentType).append(", ")
        sb.append("format=").append(contentFormat)
        sb.append(")")
        return sb.toString()
    }

    internal object ContentViewerParameterParser {
        /**
         * eBook Webビューワーから渡された蔵書パラメータより、蔵書情報(ContentViewerParameter)を生成して返す。
         * 数値に変換できない値、または対応する定数がない値の場合は null を返す。
         * @param idString     viewer URL上の"cid"パラメータに格納された蔵書ID. rawstring
         * @param title        viewer URL上の"cti"パラメータに格納された蔵書名. urldecoded
         * @param typeString   viewer URL上の"lin"パラメータに格納された蔵書種別. rawstring
         * @param formatString viewer URL上の"cty"パラメータに格納された蔵書フォーマット. rawstring
         */
        fun parse(
            idString: String,
            title: String,
            typeString: String,
            formatString: String
        ): ContentViewerParameter? {
            return try {
                val id: Long = idString.toLong()
                val typeInt: Int = typeString.toInt()
                // The web viewer's type code is shifted onto ContentType raw values: 0 becomes 1,
                // 1 becomes 2, and anything else becomes -1, which gives null unless some
                // ContentType has raw value -1.
                val typeValue: Int = when (typeInt) {
                    0 -> 1
                    1 -> 2
                    else -> -1
                }
                // 内定数 ContentType 値から Enum 型へ変換する。
                var contentType: ContentType? = null
                for (t in ContentType.values()) {
                    if (t.rawValue == typeValue) {
                        contentType = t
                        break
                    }
                }
                // Unlike the type code, the format code is matched against ContentFormat.rawValue
                // unchanged.
                val formatInt: Int = formatString.toInt()
                // 内定数 ContentFormat 値から Enum 型へ変換する。
                var contentFormat: ContentFormat? = null
                for (f in ContentFormat.values()) {
                    if (f.rawValue == formatInt) {
                        contentFormat = f
                        break
                    }
                }
                if (contentType != null && contentFormat != null) {
                    ContentViewerParameter(id, contentFormat, contentType, title)
                } else null
            } catch (e: NumberFormatException) {
                null
            }
        }
    }
}
