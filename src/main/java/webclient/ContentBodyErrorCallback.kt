/*
 * Five events with no return value; only onOpenContent carries data (id, format, type and title),
 * and the implementer decides how each is handled.
 */
package webclient

import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.common.ContentType

/**
 * Told by ReaderWebViewClient what the store pages did: a login, logout or resignation seen in the
 * login cookie, and links that open the bookshelf or a book.
 */
interface ContentBodyErrorCallback {
    fun onLogin()
    fun onLogout()
    fun onResign()
    fun onOpenBookShelves()
    fun onOpenContent(contentId: Long, format: ContentFormat, type: ContentType, title: String)
}
