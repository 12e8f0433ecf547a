/*
 * Supplies StorageItemView rows for a list of save locations, one per option, labelling each by
 * storage type and free space.
 */
package app.setting.storage

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.talbeza.android.publus.common.SaveLocationType
import com.talbeza.android.publus.setting.ByteSizeFormatter
import app.setting.listener.SaveLocationOption
import jp.omni7.sevennet_br.R
import java.util.ArrayList

class StorageLocationAdapter(
        private val context: Context,
        items: List<SaveLocationOption>
) : BaseAdapter() {

    var items: List<SaveLocationOption> = items

    /**
     * Reuses a recycled row only if it is already a StorageItemView, and otherwise builds a new
     * one.
     */
    override fun getView(position: Int, _convertView: View?, parent: ViewGroup?) =
            (_convertView as? StorageItemView ?: StorageItemView(context)).apply {
                val option = items[position]

                title.text = option.context.getString(when (option.saveLocation.type) {
                    SaveLocationType.INTERNAL_STORAGE -> R.string.setting_save_location_internal_storage
                    SaveLocationType.EXTERNAL_STORAGE -> R.string.setting_save_location_external_storage
                })

                // Usable space is read only from an accessible location root; for any other
                // location null goes to the formatter.
                caption.text = option.context.getString(R.string.setting_save_location_storage_free_space,
                        ByteSizeFormatter.SizeFormatting.format(when {
                            option.saveLocation.isAccessible -> option.saveLocation.root.usableSpace
                            else -> null
                        }))

                // The radio button reflects the option's cancelable flag.
                isChecked = option.cancelable
            }

    override fun getItem(position: Int) = items[position]

    /**
     * Ids follow the position rather than the option itself.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getCount() = items.size
}
