/*
 * Registers the "device_info_prefs" shared preferences file with Android's backup framework, under
 * a fixed helper key, when the backup agent is created.
 */
package com.talbeza.android.ebook.common.backup

import android.app.backup.BackupAgentHelper
import android.app.backup.SharedPreferencesBackupHelper

class PrefsBackupAgent : BackupAgentHelper() {
    override fun onCreate() {
        super.onCreate()
        val helper = SharedPreferencesBackupHelper(this, "device_info_prefs")
        addHelper(BACKUP_KEY_DEVICE_INFO, helper)
    }

    companion object {
        private const val BACKUP_KEY_DEVICE_INFO = "device_info_prefs_backup"
        const val DEFAULT_MODE = 0
    }
}
