/*
 * Turns one HTML element into plain text with every tag stripped, mapping br tags to line breaks.
 */
package app.api

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import org.jsoup.safety.Whitelist

class HtmlToTextConverter(
    private val escapedNewlinePattern: Regex,
    private val escapedLessThanPattern: Regex,
) : (Element) -> String {

    override operator fun invoke(pWithIndent: Element): String {
        val input = pWithIndent.html()
        // Trimming each line and joining with no separator drops source indentation and newlines,
        // so they do not become breaks.
        val docText = input.lines()
            .map { it.trim() }
            .joinToString("")
        val doc: Element = Jsoup.parse(docText)
        for (br in doc.select("br")) {
            // Each br gets a literal backslash marker that survives serialization.
            // escapedNewlinePattern later turns its matches into real newlines.
            br.after(TextNode("\\\\n"))
        }
        val htmlText = doc.html()
        val replacedText1 = escapedNewlinePattern.replace(htmlText, "\n")
        val replacedText2 = escapedLessThanPattern.replace(replacedText1, "<")
        return Jsoup.clean(
            replacedText2,
            "",
            Whitelist.none(),
            Document.OutputSettings().prettyPrint(false), // prevent new line expression
        ).trim()
    }
}
