/*
 * Shows an update dialog built from intent extras: the latest version, an install URL and whether
 * the update can wait. For an update that can wait, it records the recommended version and shows
 * the dialog only once the interval has passed since the last alert, otherwise it finishes
 * silently. For a forced update, it records the forced version and always shows the dialog. Both
 * paths save the install URL in preferences named after the package. The positive button opens the
 * URL, preferring the com.android.vending activity that resolves it.
 */
package com.talbeza.android.publus.common

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Pair
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.talbeza.android.publus.common.preference.SharedPreferencesVersionRepository
import app.core.AppConstants
import app.rental.expiry.DialogFactory
import dialog.DialogFragmentBase
import java.util.Calendar
import java.util.Date
import jp.omni7.sevennet_br.R
import app.ui.util.ActivityUtils

class VersionUpAlertActivity : AppCompatActivity(), DialogFragmentBase.DialogListener {
	enum class ExtraKey {
		LATEST_VERSION,
		INSTALL_URL,
		CAN_BE_LATER
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The orientation is left unspecified on API 26 only
		if (Build.VERSION_CODES.O == Build.VERSION.SDK_INT) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
		} else {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		}

		val intent = intent
		// Missing extras give version 0 and a forced update.
		val latest = intent.getIntExtra(ExtraKey.LATEST_VERSION.name, 0)
		val canBeLater = intent.getBooleanExtra(ExtraKey.CAN_BE_LATER.name, false)
		val packageUrl = intent.getStringExtra(ExtraKey.INSTALL_URL.name)

		val message: String
		if (canBeLater) {
			val now = Date()
			val prefName = packageName
			val pref = getSharedPreferences(prefName, Context.MODE_PRIVATE)
			val recommendedInterval = AppConstants.DEFAULT_VALUE.toInt()
			// A stored value of 0, meaning never alerted, is the epoch, so the first
			// recommendation shows unless the interval reaches past now.
			val lastAlertAt = pref.getLong(SharedPreferencesVersionRepository.Keys.LATEST_RECOMMENDED_ALERTED_AT.name, 0L).let(::Date)
			// The recommendation is shown again once the interval has passed since the last alert
			val calendar = Calendar.getInstance()
			calendar.time = lastAlertAt
			// The interval is added in hours. For example, with an interval of N hours and a last
			// alert at time T, the dialog shows only when now is later than T plus N hours.
			calendar.add(Calendar.HOUR_OF_DAY, recommendedInterval)
			val shouldAlertAt = calendar.time
			val shouldShowDialog = shouldAlertAt.before(now)

			val editor = pref.edit()
			editor.putInt(SharedPreferencesVersionRepository.Keys.RECOMMENDED_VERSION.name, latest)
			// The alert time is stamped only when the dialog will show, so skipped launches do not
			// push the next alert back; the recommended version is stored either way.
			if (shouldShowDialog) {
				editor.putLong(SharedPreferencesVersionRepository.Keys.LATEST_RECOMMENDED_ALERTED_AT.name, now.time)
			}
			editor.apply()
			if (!shouldShowDialog) {
				finish()
				return
			}

			saveInstallUrl(packageUrl)
			message = getString(R.string.alert_message_recommended_upgrade)
		} else {
			message = getString(R.string.error_alert_message_force_upgrade)

			val prefName = packageName
			val pref = getSharedPreferences(prefName, Context.MODE_PRIVATE)
			pref.edit().putInt(SharedPreferencesVersionRepository.Keys.FORCED_VERSION.name, latest).apply()
			saveInstallUrl(packageUrl)
		}
		showUpdateDialog(message, canBeLater)
	}

	fun showUpdateDialog(message: String, canBeLater: Boolean) {
		// The pair's first value is the fragment tag that onPositiveClick and onNegativeClick
		// switch on.
		val dialog: Pair<String, DialogFragment> = if (canBeLater) {
			Bundle().apply {
				putBoolean("IS_CANCELABLE", true)
				putString("positive_text", getString(R.string.VersionUp_Now))
				putString("negative_text", getString(R.string.VersionUp_Later))
			}.let { args ->
				DialogFactory.newInstance(this, args, getString(R.string.alert_title_confirmation), message)
			}.let {
				Pair<String, DialogFragment>("RECOMMENDED", it)
			}
		} else {
			Bundle().apply {
				putBoolean("IS_CANCELABLE", false)
				putString("positive_text", getString(R.string.forced_version_up))
				putString("negative_text", null)
			}.let { args ->
				DialogFactory.newInstance(this, args, getString(R.string.alert_title_confirmation), message)
			}.let {
				Pair<String, DialogFragment>("FORCED", it)
			}
		}
		DialogFragmentBase.isDialogShowing.set(false)
		ActivityUtils.showDialogSafely(this, dialog.second, dialog.first)
	}

	fun saveInstallUrl(installUrl: String?) {
		val prefName = packageName
		val pref = getSharedPreferences(prefName, Context.MODE_PRIVATE)
		pref.edit()
			.putString(SharedPreferencesVersionRepository.Keys.INSTALL_URL.name, installUrl)
			.apply()
	}

	override fun onPositiveClick(requestCode: Int, tag: String, dialogParam: Bundle) {
		when (tag) {
			"FORCED" -> {
				openStore()
				// finishAffinity closes this activity and every activity below it in the task that
				// shares its affinity.
				finishAffinity()
			}
			"RECOMMENDED" -> {
				openStore()
				finish()
			}
		}
	}

	/**
	 * Only the recommended dialog closes on the negative button; any other tag does nothing.
	 */
	override fun onNegativeClick(dialogParam: Bundle, tag: String) {
		when (tag) {
			"RECOMMENDED" -> finish()
		}
	}

	/**
	 * Reads the URL again from the launching intent and queries every activity that can view it. A
	 * match in the com.android.vending package is targeted explicitly with new-task, reset and
	 * clear-top flags; otherwise a plain ACTION_VIEW intent is started.
	 */
	fun openStore() {
		val intent = intent
		val packageUrl = intent.getStringExtra(ExtraKey.INSTALL_URL.name)

		val intentForStore = Intent(Intent.ACTION_VIEW, Uri.parse(packageUrl))
		val packageManager = packageManager
		var goPlayStore = false
		for (resolveInfo in packageManager.queryIntentActivities(intentForStore, 0)) {
			if (resolveInfo.activityInfo.applicationInfo.packageName == "com.android.vending") {
				/* Google Play Store用のIntent */
				val componentName = ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name)
				// setFlags changes intentForStore itself and returns it, so newIntent is the same
				// object.
				val newIntent = intentForStore.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK or
						Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
						Intent.FLAG_ACTIVITY_CLEAR_TOP)
				newIntent.component = componentName
				startActivity(newIntent)
				goPlayStore = true
				break
			}
		}

		// With no store match the system picks the handler; if none exists, startActivity throws
		// ActivityNotFoundException.
		if (!goPlayStore) {
			val intent = Intent(Intent.ACTION_VIEW, Uri.parse(packageUrl))
			startActivity(intent)
		}
	}

}
