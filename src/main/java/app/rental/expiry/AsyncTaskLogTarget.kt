package app.rental.expiry

import android.content.DialogInterface
import com.talbeza.android.publus.setting.SettingFragment

/**
 * OK button of a confirmation dialog; [kind] names the dialog. Kind 1 is the settings screen's
 * logout confirmation: the session is wiped and the login screen opens (SettingFragment.logout).
 */
class AsyncTaskLogTarget(private val target: Any, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            1 -> (target as SettingFragment).logout()
        }
    }
}
