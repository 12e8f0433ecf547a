/*
 * Shows Bookmark2 rows in a RecyclerView, each with a title, a page label and a date. Holders look
 * up their views once and pass row taps to OnBookmarkClickListener. Each bind attaches edit and
 * delete listeners that capture the bound position and holder. The adapter exposes items, context,
 * resources and bookId so those listeners can read the list and call the bookmark API.
 */
package app.epub.viewer

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.epub.toc.Bookmark2
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.epub.EpubViewerActivity
import java.text.SimpleDateFormat
import jp.omni7.sevennet_br.R

class BookmarkAdapter(
    context: GenericPublusApplicationActivity,
    var items: ArrayList<Bookmark2>,
    listener: OnBookmarkClickListener,
    private val contentFormat: ContentFormat,
    val bookId: Long
) :
        RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder>() {

    interface OnBookmarkClickListener {
        fun onItemClick(itemView: View, position: Int)
    }

    val context: Context = context
    private val listener: OnBookmarkClickListener
    private val inflater: LayoutInflater
    val resources: Resources

    /**
     * Returning the position makes every row its own view type, so a holder created for one
     * position is only rebound to that same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The edit and delete listeners keep the position given here. If items changes without a
     * rebind, they act on whatever now sits at that index.
     */
    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
        val editButton: Button = holder.editButton
        editButton.setOnClickListener(BookmarkEditClickListener(this, position, holder))
        val deleteButton: Button = holder.deleteButton
        deleteButton.setOnClickListener(BookmarkDeleteClickListener(this, position, holder))
        // getOrNull leaves the row's views untouched when the position is past the end of items.
        val item = items.getOrNull(position)
        if (item != null) {
            val bookmarkName: TextView = holder.titleView
            bookmarkName.text = item.name
            val pageNumber: TextView = holder.labelView
            // Reflowable content shows the number with a percent sign; every other format gets a
            // fixed text suffix instead.
            pageNumber.text = String.format("%s%s", item.pageNumber, if (contentFormat.rawValue == ContentFormat.REFLOWABLE.rawValue) "%" else "\u30da\u30fc\u30b8")
            val date: TextView = holder.dateView
            // Uses the default locale and time zone, and builds a new formatter on every bind.
            date.text = SimpleDateFormat("yyyy/MM/dd HH:mm").format(item.date)
        }
    }

    class BookmarkViewHolder(itemView: View, private val listener: OnBookmarkClickListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        lateinit var editButton: Button
        lateinit var deleteButton: Button
        lateinit var titleView: TextView
        lateinit var labelView: TextView
        lateinit var dateView: TextView

        init {
            editButton = itemView.findViewById<View>(R.id.edit_button) as Button
            deleteButton = itemView.findViewById<View>(R.id.delete_button) as Button
            titleView = itemView.findViewById<View>(R.id.bookmark_title) as TextView
            labelView = itemView.findViewById<View>(R.id.bookmark_label) as TextView
            dateView = itemView.findViewById<View>(R.id.bookmark_date) as TextView
            itemView.setOnClickListener(this)
        }

        /**
         * layoutPosition is read at tap time, so it gives the row's current place rather than the
         * index from bind time.
         */
        override fun onClick(view: View?) {
            if (view != null) {
                listener.onItemClick(view, layoutPosition)
            }
        }

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): BookmarkViewHolder {
        val itemView = inflater.inflate(R.layout.bookmark_item, viewGroup, false)
        return BookmarkViewHolder(itemView, listener)
    }

    init {
        this.inflater = LayoutInflater.from(context)
        resources = context.getResources()
        this.listener = listener
    }
}
