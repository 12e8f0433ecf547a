/*
 * Holds one bookmark's fixed id, position and page number, with an editable date and name.
 */
package app.epub.toc

import java.util.Date

class Bookmark2(val bookmarkId: Long, val position: String, val pageNumber: Int, var date: Date, var name: String)
