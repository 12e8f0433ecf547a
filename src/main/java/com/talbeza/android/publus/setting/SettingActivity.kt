/*
 * Settings screen that hosts SettingFragment under a tag and tells its caller whether the save
 * location changed. Results from child screens and data sync failures set resultChanged, and
 * finish then returns RESULT_OK with a SAVE_LOCATION_FAILOVER extra. A delete-account result from
 * the web view instead asks the hosted fragment to log out, so the tag used when adding the
 * fragment must match the later lookup.
 */
package com.talbeza.android.publus.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import jp.omni7.sevennet_br.R
import ui.handlers.ToolbarClickListener

class SettingActivity : GenericPublusApplicationActivity() {

    /**
     * Set once a change is reported and never reset here; read by finish.
     */
    var resultChanged = false

    enum class ResultBundleKey {
        SAVE_LOCATION_FAILOVER
    }

    companion object {
        const val NO_RESULT = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        val toolbar: Toolbar = findViewById(R.id.toolbar)!!
        setSupportActionBar(toolbar)

        val backButton : Button = toolbar.findViewById(R.id.setting_back_button)!!
        backButton.setOnClickListener(ToolbarClickListener(this, 2))

        val fragment = SettingFragment()
        // The fragment is only added when the layout has a content frame.
        if (findViewById<View>(R.id.content_frame) != null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment, "SETTING_FRAGMENT")
                    .commit()
        }

        val versionTextView = findViewById<TextView>(R.id.version)!!
        versionTextView.text = getString(R.string.setting_version, "1.2.0")
    }

    /**
     * 画面を閉じる際に、保存場所の変更があれば結果を返す.
     */
    override fun finish() {
        // pendingRestore is an inherited flag; either it or a reported change makes the result
        // RESULT_OK, otherwise no result is set.
        if (this.pendingRestore || resultChanged) {
            val intent = Intent()
            intent.putExtra(ResultBundleKey.SAVE_LOCATION_FAILOVER.name, true)
            setResult(Activity.RESULT_OK, intent)
        }
        super.finish()
    }

    override fun onDataSyncFailed() {
        resultChanged = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Null data or a missing extra counts as false.
        val deletedAccount = data?.extras?.getBoolean(SettingWebViewActivity.ResultBundleKey.DELETE_ACCOUNT.name) ?: false
        if (deletedAccount) {
            // ログアウト呼び出し
            val fragment = supportFragmentManager.findFragmentByTag("SETTING_FRAGMENT")
            (fragment as SettingFragment?)?.logout()
        } else {
            val resultBundleKeys = listOf(SettingWebViewActivity.ResultBundleKey.SAVE_LOCATION_FAILOVER.name,
                                          SettingSaveLocationActivity.ResultBundleKey.SAVE_LOCATION_FAILOVER.name)
            // True if either child screen reported a save location failover.
            if (resultBundleKeys.any { data?.extras?.getBoolean(it) ?: false }) {
                resultChanged = true
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
