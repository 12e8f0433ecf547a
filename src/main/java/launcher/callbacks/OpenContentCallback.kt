/*
 * Handles the lookup of a content id for direct opening. On success the id is saved as content_id
 * and onPositiveClick is called with ERROR_DIALOG_AND_OPEN_BOOKSHELF. On failure a status-specific
 * message goes to startAuthentication, tagged ERROR_DIALOG only for 401 and 403, and
 * ERROR_DIALOG_AND_OPEN_BOOKSHELF for every other status and for transport failure.
 */
package launcher.callbacks

import android.os.Bundle
import app.api.GetContentIdResponse
import app.api.extractErrorMessage
import com.talbeza.android.publus.login.LauncherAppLinksActivity
import com.talbeza.android.publus.login.LauncherAppLinksActivity.FragmentTag
import jp.omni7.sevennet_br.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OpenContentCallback(val activity: LauncherAppLinksActivity) :
    Callback<GetContentIdResponse> {
    override fun onResponse(
        call: Call<GetContentIdResponse>,
        response: Response<GetContentIdResponse>
    ) {
        if (response.isSuccessful) {
            // The returned id is stored under content_id, and the bookshelf opens it (ACTION_VIEW
            // with KEY_CONTENT_ID) the same way as after the bookshelf error dialog.
            val contentId = response.body()!!.response!!.content.contentId.toLong()
            // commit() writes synchronously, so the id is in preferences before onPositiveClick
            // runs.
            activity.storedContentIdProvider.preferences.edit().putLong("content_id", contentId).commit()
            activity.onPositiveClick(0, FragmentTag.ERROR_DIALOG_AND_OPEN_BOOKSHELF.name, Bundle())
            return
        }
        var message: String
        if (response.code() == 401 || response.code() == 403) {
            message = activity.getString(R.string.error_alert_login_forced_logout)
            LauncherAppLinksActivity.startAuthentication(activity, message, FragmentTag.ERROR_DIALOG.name)
        } else if (response.code() == 404) {
            message = activity.getString(R.string.direct_open_content_error_404)
            LauncherAppLinksActivity.startAuthentication(
                activity,
                message,
                FragmentTag.ERROR_DIALOG_AND_OPEN_BOOKSHELF.name
            )
        } else if (response.code() == 422) {
            message = activity.getString(R.string.direct_open_content_error_422)
            LauncherAppLinksActivity.startAuthentication(
                activity,
                message,
                FragmentTag.ERROR_DIALOG_AND_OPEN_BOOKSHELF.name
            )
        } else if (response.code() == 503) {
            // Unlike the login callback, a 503 keeps the viewer maintenance text and appends the
            // server message on a new line when it is non-empty; a null or empty message leaves
            // the default text alone.
            message = activity.getString(R.string.alert_maintenance_message_viewer_open)
            val errorMessage = extractErrorMessage(response, LauncherAppLinksActivity.getLoginApiConfiguration().errorJsonAdapter)
            if (errorMessage != null && errorMessage.length > 0) {
                message = message + "\n" + errorMessage
            }
            LauncherAppLinksActivity.startAuthentication(
                activity,
                message,
                FragmentTag.ERROR_DIALOG_AND_OPEN_BOOKSHELF.name
            )
        } else {
            message = activity.getString(R.string.direct_open_content_error_other)
            LauncherAppLinksActivity.startAuthentication(
                activity,
                message,
                FragmentTag.ERROR_DIALOG_AND_OPEN_BOOKSHELF.name
            )
        }
    }

    /**
     * A transport failure uses the ERROR_DIALOG_AND_OPEN_BOOKSHELF tag, as the non-auth status
     * errors do.
     */
    override fun onFailure(call: Call<GetContentIdResponse>, throwable: Throwable) {
        val message = activity.getString(R.string.error_alert_content_id)
        LauncherAppLinksActivity.startAuthentication(activity, message, FragmentTag.ERROR_DIALOG_AND_OPEN_BOOKSHELF.name)
    }
}
