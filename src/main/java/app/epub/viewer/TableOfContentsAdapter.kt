/*
 * RecyclerView adapter that shows a list of NavLink2 entries as table-of-contents rows and reports
 * row taps by position. Each holder inflates the same row layout. Binding fills the title and
 * shows the forward icon only for entries that have an href. Taps on a holder's root view are
 * forwarded to the OnTocItemClickListener with the row's layout position.
 */
package app.epub.viewer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.epub.EpubViewerActivity
import epub.nav.Indexed
import epub.nav.NavLink2
import jp.omni7.sevennet_br.R

internal class TableOfContentsAdapter(
    context: GenericPublusApplicationActivity,
    private val items: List<NavLink2>,
    private val listener: OnTocItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val root = inflater.inflate(R.layout.item_table_of_contents_row, parent, false)
        return TocRowViewHolder(root, listener)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as TocRowViewHolder
        // getOrNull leaves the holder untouched for an out-of-range position, so it keeps whatever
        // its previous binding set.
        val item = items.getOrNull(position)
        if (item != null) {
            holder.titleView.text = item.title()
            holder.forwardIcon.visibility =
                if (item.href() == null) View.GONE else View.VISIBLE
        }
    }

    /**
     * Ids equal positions; for example, row 3 has id 3.
     */
    override fun getItemId(position: Int) = position.toLong()

    /**
     * The view type is the entry's index when it implements Indexed, else 0. Every type inflates
     * the same layout, so this only groups holders for recycling.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return (item as? Indexed)?.index ?: 0
    }

    override fun getItemCount() = items.size

    internal class TocRowViewHolder(
        root: View,
        private val listener: OnTocItemClickListener,
    ) : RecyclerView.ViewHolder(root), View.OnClickListener {

        val titleView: TextView = root.findViewById<View>(R.id.table_of_contents_row_title) as TextView
        val forwardIcon: ImageView = root.findViewById<View>(R.id.table_of_contents_row_forward) as ImageView

        init {
            root.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            if (v != null) {
                // layoutPosition is the row as currently laid out, which can differ from the
                // adapter position while updates are pending.
                listener.onItemClick(v, layoutPosition)
            }
        }
    }

    /**
     * Implemented by the caller to react to a row tap; position refers to the same order as items.
     */
    interface OnTocItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
