/*
 * Base activity that, while in the foreground, watches sync results and the loss of external
 * storage, and reacts to both. onResume starts the sync scheduler, creates the two sync receivers
 * and registers the storage receiver; onPause unregisters them. An authentication failure from
 * either sync receiver reaches handleSyncError only once, gated by forceLogoutStarted.
 * handleSyncError deactivates and reinitialises the session and shows an error dialog tagged
 * FORCE_LOGOUT. Removing external storage, or a pending need found on resume, starts a failover
 * save task, and only one such task runs at a time.
 */
package com.talbeza.android.publus.common

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.error.ApiAuthResult
import app.error.DownloadListener2
import app.error.EbookCookieManager
import app.error.SessionInitializer
import com.talbeza.android.publus.bookshelf.service.AllContentSyncBroadcastReceiver
import com.talbeza.android.publus.common.receiver.ExternalStorageDetachedReceiver
import com.talbeza.android.publus.common.service.ReadingStatusSyncBroadcastReceiver
import com.talbeza.android.publus.login.LoginWebViewActivity
import app.core.ActivityTaskCallback
import app.device.DeviceInfo
import app.rental.expiry.DialogFactory
import dialog.DialogFragmentBase
import dialog.FailoverSaveCallback
import app.rental.expiry.ProgressDialogFragment2
import app.rental.expiry.SessionState
import java.util.concurrent.atomic.AtomicBoolean
import jp.omni7.sevennet_br.R
import app.sync.SyncScheduler
import app.tasks.CacheCleanupTask
import app.ui.util.ActivityUtils
import app.bookshelf.series.AppFiles
import app.bookshelf.series.ViewerUtils

abstract class GenericPublusApplicationActivity : AppCompatActivity(), DialogFragmentBase.DialogListener {

	/**
	 * Extension on any AppCompatActivity that handleSyncError uses to build the FORCE_LOGOUT
	 * dialog; the argument bundle carries an explicit null negative_text.
	 */
	fun AppCompatActivity.createErrorDialog(message: String): DialogFactory {
		return DialogFactory.newInstance(this, Bundle().apply {
			putString("negative_text", null)
		}, getString(R.string.alert_title_error), message)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		// When this boolean resource is true, the orientation follows the sensor; otherwise the
		// orientation declared elsewhere is left as it is.
		val forcePortrait: Boolean = resources.getBoolean(R.bool.bookshelf_orientation_unspecific)
		if (forcePortrait) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
		}
		DialogFragmentBase.isDialogShowing.set(false)
		super.onCreate(savedInstanceState)
		// Read after super.onCreate; onRestoreInstanceState runs later and may overwrite it with
		// the saved value.
		currentLoginIndividuationId = DeviceInfo.getLoginLocalId(this)
	}

	override fun onPause() {
		super.onPause()
		// Both sync receivers are unregistered here and replaced in onResume.
		allContentSyncReceiver?.let { it.broadcastManager.unregisterReceiver(it) }
		readingStatusSyncReceiver?.let { it.broadcastManager.unregisterReceiver(it) }

		// Nulling the field stops a later onPause from unregistering the same receiver again,
		// which the platform rejects with an exception.
		externalStorageDetachedReceiver?.let(::unregisterReceiver)
		externalStorageDetachedReceiver = null
	}

	override fun onResume() {
		super.onResume()
		SyncScheduler.start(this)

		// A receiver left from an earlier resume is unregistered before the new one replaces it.
		allContentSyncReceiver?.let { it.broadcastManager.unregisterReceiver(it) }
		allContentSyncReceiver = AllContentSyncBroadcastReceiver(this, object : AllContentSyncBroadcastReceiver.Callback {
			override fun onResult(isSuccess: Boolean, throwable: Throwable?) {
				// Only authentication failures force a logout. getAndSet lets the first such
				// result from either receiver call handleSyncError, and later results are ignored
				// while the flag stays true.
				if (!isSuccess && throwable is ApiAuthResult) {
					if (!forceLogoutStarted.getAndSet(true)) {
						handleSyncError(throwable)
					}
				}
			}
		})

		readingStatusSyncReceiver = ReadingStatusSyncBroadcastReceiver(this, object : ReadingStatusSyncBroadcastReceiver.ResultCallback {
			override fun onResult(isSuccess: Boolean, error: Throwable?) {
				if (!isSuccess && error is ApiAuthResult) {
					if (!forceLogoutStarted.getAndSet(true)) {
						handleSyncError(error)
					}
				}
			}
		})

		val detachedReceiver = ExternalStorageDetachedReceiver(this, object : ExternalStorageDetachedReceiver.Callback {
			override fun onDetached() {
				// The failover runs only when the configured save location is external storage.
				if (AppFiles.getSaveLocationType(this@GenericPublusApplicationActivity).isExternal) {
					startFailoverSave()
				}
			}
		})
		val filter = IntentFilter()
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
		// Unmount broadcasts carry a file: data URI, so without this scheme the filter would not
		// match ACTION_MEDIA_UNMOUNTED.
		filter.addDataScheme("file")
		registerReceiver(detachedReceiver, filter)
		externalStorageDetachedReceiver = detachedReceiver

		// The failover also starts here whenever AppFiles reports it is still needed, not only
		// when the unmount broadcast arrives.
		if (AppFiles.needsFailoverSave(this)) {
			startFailoverSave()
		}
	}

	/**
	 * Empty hooks that subclasses override.
	 */
	open fun onDataSynced() {
		/* overridden to achieve desired behavior */
	}

	open fun onDataSyncFailed() {
		/* overridden to achieve desired behavior */
	}

	enum class FragmentTag {FORCE_LOGOUT}
	/**
	 * Reacts only to the FORCE_LOGOUT dialog. While forceLogoutStarted is true it shows a
	 * logging-out progress dialog. Otherwise it reads the login cookie for the web view base URL
	 * and opens the login web view unless that cookie is "true".
	 */
	override fun onPositiveClick(requestCode: Int, tag: String, args: Bundle) {
		if (tag == FragmentTag.FORCE_LOGOUT.name) {
			if (forceLogoutStarted.get()) {
				ActivityUtils.showProgressDialog(this, Bundle(), getString(R.string.alert_title_logging_out), getString(R.string.error_progress_message_force_logout))
			} else {
				val uri = SessionInitializer.getWebViewUrlParser().baseUrl.toURI()
				val webViewCookies = EbookCookieManager.getInstance()
				// A missing cookie gives null, which is treated the same as logged out.
				val loggedIn = webViewCookies.parseCookies(uri)["login"] as String?
				if (loggedIn != "true") {
					val intent = Intent(this, LoginWebViewActivity::class.java)
					startActivity(intent)
				}
			}
		}
	}

	override fun onNegativeClick(args: Bundle, neutrality: String) {
		/* NOP */
	}

	/**
	 * The session is marked inactive under its own lock, and DownloadListener2 is posted to the
	 * main thread with the web view cookies. The session is then reinitialised against the storage
	 * root, and finally the FORCE_LOGOUT error dialog is shown.
	 */
	fun handleSyncError(cause: ApiAuthResult) {
		val state = SessionState.getInstance()
		synchronized(state) {
			state.active = false
		}

		val webViewCookie = EbookCookieManager.getInstance().webViewCookies
		Handler(Looper.getMainLooper()).post(DownloadListener2(0, webViewCookie, null))

		SessionInitializer
			.initialize(this, AppFiles.getStorageRoot(this))
			.always(ActivityTaskCallback(this, 1))

		// The !! throws if ViewerUtils returns no message for this cause.
		val alertMessage = ViewerUtils.getAlertMessage(cause, resources)!!
		val dialog = createErrorDialog(alertMessage)
		DialogFragmentBase.isDialogShowing.set(false)
		ActivityUtils.showDialogSafely(this, dialog, FragmentTag.FORCE_LOGOUT.name)
	}

	enum class SavedInstanceStateKey {LOGIN_INDIVIDUATION_ID}
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		if (outState != null) {
			// Stored under the enum name, the same key onRestoreInstanceState reads, so the login
			// id survives recreation.
			outState.putString(SavedInstanceStateKey.LOGIN_INDIVIDUATION_ID.name, currentLoginIndividuationId)
		}
	}

	override fun onRestoreInstanceState(savedInstanceState: Bundle) {
		super.onRestoreInstanceState(savedInstanceState)
		// A missing key keeps the id that onCreate read.
		val value = savedInstanceState?.getString(SavedInstanceStateKey.LOGIN_INDIVIDUATION_ID.name)
		if (value != null) {
			currentLoginIndividuationId = value
		}
	}

	private var allContentSyncReceiver: AllContentSyncBroadcastReceiver? = null
	private var readingStatusSyncReceiver: ReadingStatusSyncBroadcastReceiver? = null
	/**
	 * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
	 */
	lateinit var currentLoginIndividuationId: String
	var pendingRestore: Boolean = false
	private var externalStorageDetachedReceiver: ExternalStorageDetachedReceiver? = null
	private var failoverSaveTask: CacheCleanupTask? = null

	/**
	 * Set true on the first authentication failure from a sync receiver. It gates further
	 * handleSyncError calls from the receivers, and onPositiveClick uses it to pick the progress
	 * dialog.
	 */
	@JvmField val forceLogoutStarted = AtomicBoolean(false)

	// 非公開activityを呼び出したかどうかを記録する
	@JvmField val internalActivityLaunched = AtomicBoolean(false)
	/**
	 * Final so that subclasses go through this check. An intent whose component is in this app's
	 * package sets the flag; an implicit intent has a null component and leaves the flag
	 * unchanged.
	 */
	final override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
		val isInternalActivity = intent.component?.packageName == packageName
		if (isInternalActivity) {
			internalActivityLaunched.set(true)
		}
		super.startActivityForResult(intent, requestCode, options)
	}

	fun startFailoverSave() {
		// Returns early while an earlier task exists and has not finished. Otherwise it shows a
		// spinner, starts CacheCleanupTask with the minimum-duration resource, and hands the
		// task's promise to FailoverSaveCallback.
		if (failoverSaveTask != null && failoverSaveTask?.status != AsyncTask.Status.FINISHED) {
			return
		}

		val dialog = ProgressDialogFragment2.newInstance(this, Bundle(), getString(R.string.setting_save_location_external_storage_unmounted))
		ActivityUtils.showDialogSafely(this, dialog, "failover_save_location_spinner_progress_dialog")
		val alertDuration = resources.getInteger(R.integer.save_location_failover_min_duration).toLong()
		val task = CacheCleanupTask(this, alertDuration)
		failoverSaveTask = task
		task.promise().then(FailoverSaveCallback(this))
		task.execute()
	}

}
