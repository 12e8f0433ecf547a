/*
 * Handles a tap on a save-location row. An inaccessible location shows a storage-size error and
 * resyncs the list so the rejected row doesn't stay selected. An accessible location whose type
 * differs from the stored one opens a cancelable confirmation dialog. If any download is still
 * pending, that dialog uses the cancel-downloads wording and its own tag. Tapping the current
 * location does nothing.
 */
package app.setting.listener

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.talbeza.android.publus.setting.SettingSaveLocationActivity
import app.rental.expiry.Diagnostics
import app.rental.expiry.DialogFactory
import jp.omni7.sevennet_br.R
import app.bookshelf.series.AppFiles
import app.ui.util.ActivityUtils

/**
 * Constructor
 *
 * @param saveLocationOptions item list
 * @param activity activity
 */
class SaveLocationItemClickListener(
        private val saveLocationOptions: List<SaveLocationOption>,
        private val activity: SettingSaveLocationActivity
) : AdapterView.OnItemClickListener {

    /**
     * position indexes saveLocationOptions directly, so the list order must match the adapter's
     * rows.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val option = saveLocationOptions[position]
        if (!option.saveLocation.isAccessible) {
            activity.showStorageSizeError(
                    activity.getStorageLabel(option.saveLocation.type)
            )
            // syncListChecks runs before populateList so the check marks are reset before the rows
            // are rebuilt.
            activity.syncListChecks()
            activity.populateList()
        } else {
            // Only the type is compared, so picking the row for the already stored type shows no
            // dialog.
            val oldLocation = AppFiles.getSaveLocationType(activity)
            val newLocation = option.saveLocation.type
            if (newLocation != oldLocation) {
                // ダウンロード中のコンテンツがあるか检查
                if (Diagnostics.downloads.values.any { it.deferred.isPending }) {
                    // Both message formats take the new location's label first and the old one
                    // second.
                    ActivityUtils.showDialogSafely(
                            activity,
                            DialogFactory.newInstance(
                                    activity,
                                    Bundle().apply {
                                        putBoolean("IS_CANCELABLE", true)
                                    },
                                    activity.getString(R.string.alert_title_confirmation),
                                    activity.getString(
                                            R.string.setting_save_location_cancel_download_confirmation_message,
                                            activity.getStorageLabel(newLocation),
                                            activity.getStorageLabel(oldLocation)
                                    )
                            ),
                            "tag_cancel_download_and_changing_save_location_progress"
                    )
                } else {
                    // Same dialog setup as above; only the message resource and the tag differ.
                    ActivityUtils.showDialogSafely(
                            activity,
                            DialogFactory.newInstance(
                                    activity,
                                    Bundle().apply {
                                        putBoolean("IS_CANCELABLE", true)
                                    },
                                    activity.getString(R.string.alert_title_confirmation),
                                    activity.getString(
                                            R.string.setting_save_location_change_confirmation_message,
                                            activity.getStorageLabel(newLocation),
                                            activity.getStorageLabel(oldLocation)
                                    )
                            ),
                            "tag_changing_save_location_confirm"
                    )
                }
            }
        }
    }
}
