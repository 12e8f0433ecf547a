/*
 * When the confirmation button is pressed, sends the logout request asynchronously and lets
 * LogoutResponseCallback handle the outcome for this fragment.
 */
package app.setting.listener

import android.content.DialogInterface
import com.talbeza.android.publus.setting.SettingFragment

class LogoutClickListener(private val fragment: SettingFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        SettingFragment.getLogoutConfiguration().logoutApi.value.logout().enqueue(LogoutResponseCallback(fragment))
    }
}
