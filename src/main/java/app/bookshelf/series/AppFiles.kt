/*
 * Static helpers around app settings and screens: default dialog arguments, the save location type
 * kept in default shared preferences, the set-up check, update prompt intents and the storage
 * root. getStorageRoot and needsFailoverSave both read the save location type first, and only then
 * ask StorageLocator about the card.
 */
package app.bookshelf.series

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.PreferenceManager
import app.error.SessionInitializer
import app.util.StorageLocator
import com.talbeza.android.publus.common.SaveLocationType
import com.talbeza.android.publus.common.VersionUpAlertActivity
import jp.omni7.sevennet_br.R
import java.io.File

object AppFiles {
    /**
     * Sets the arguments every DialogFragmentBase reads: title, message and content layout (each
     * only when given), and the button texts "OK" and "Close" unless args already hold them.
     */
    @JvmStatic
    fun putArguments(context: Context, args: Bundle, title: String?, message: String?, layoutResId: Int?) {
        title?.let { args.putString("title", it) }
        message?.let { args.putString("message", it) }
        layoutResId?.let { args.putInt("layout_res_id", it) }
        // Labels the caller already put in args are kept; only missing button texts get the OK and
        // Close defaults.
        if (!args.containsKey("positive_text")) {
            args.putString("positive_text", context.getString(R.string.Dialog_Button_Label_OK))
        }
        if (!args.containsKey("negative_text")) {
            args.putString("negative_text", context.getString(R.string.Dialog_Button_Label_Close))
        }
    }

    /** Where content is saved; internal storage until set otherwise. */
    @JvmStatic
    fun getSaveLocationType(context: Context): SaveLocationType =
        PreferenceManager.getDefaultSharedPreferences(context).getString("save_location_type", null)
            ?.let { SaveLocationType.valueOf(it) } ?: SaveLocationType.default

    /**
     * Stores the constant's name, which getSaveLocationType turns back into a constant with
     * valueOf, so a stored name must stay a valid constant.
     */
    @JvmStatic
    fun setSaveLocationType(context: Context, type: SaveLocationType) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next read already sees the new type.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("save_location_type", type.name).apply()
    }

    /** True until the app's set-up has run in this process. */
    @JvmStatic
    fun needsSetup(context: Context): Boolean = !SessionInitializer.isConfigured

    /** The update prompt that cannot be put off. */
    @JvmStatic
    fun createForcedUpdateIntent(latestVersion: Int, context: Context, installUrl: String?): Intent =
            createUpdateIntent(latestVersion, context, installUrl, false)

    /** The update prompt that offers "later". */
    @JvmStatic
    fun createRecommendedUpdateIntent(latestVersion: Int, context: Context, installUrl: String?): Intent =
            createUpdateIntent(latestVersion, context, installUrl, true)

    /**
     * Both prompts build the same VersionUpAlertActivity intent keyed by ExtraKey names and differ
     * only in CAN_BE_LATER: false for forced, true for recommended. A null installUrl goes in as a
     * null extra.
     */
    private fun createUpdateIntent(latestVersion: Int, context: Context, installUrl: String?, canBeLater: Boolean): Intent =
            Intent(context, VersionUpAlertActivity::class.java)
                    .putExtra(VersionUpAlertActivity.ExtraKey.LATEST_VERSION.name, latestVersion)
                    .putExtra(VersionUpAlertActivity.ExtraKey.INSTALL_URL.name, installUrl)
                    .putExtra(VersionUpAlertActivity.ExtraKey.CAN_BE_LATER.name, canBeLater)
    /**
     * Root directory of the saved content: the SD card location when the save location is
     * external storage and an accessible card is mounted, internal storage otherwise.
     */
    @JvmStatic
    fun getStorageRoot(context: Context): File {
        val locator = StorageLocator(context)
        // The card counts only when the save type is external and the location exists and is
        // accessible; otherwise external is null.
        val external = if (getSaveLocationType(context).isExternal) locator.getExternalLocation()?.takeIf { it.isAccessible } else null
        // Falls back to internal storage; the !! throws if StorageLocator gives no internal
        // location.
        return (external ?: locator.getInternalLocation()!!).root
    }

    /**
     * True when content is to be saved on external storage but no usable SD card is there, so it
     * has to fall back to internal storage.
     */
    @JvmStatic
    fun needsFailoverSave(context: Context): Boolean {
        if (!getSaveLocationType(context).isExternal) return false
        // No external location and an inaccessible one both count as unusable, since a null
        // isAccessible is not true.
        return StorageLocator(context).getExternalLocation()?.isAccessible != true
    }
}

