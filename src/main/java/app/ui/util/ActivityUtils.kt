/*
 * Collects static helpers for activities and implements ActivityCallbacks with an empty onStop and
 * priority 0. Dialogs flow from showProgressDialog to showDialogSafely to removeFragmentByTag, so
 * a fragment already under the target tag is removed synchronously before the new one is shown.
 */
package app.ui.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.talbeza.android.publus.common.ProgressDialogFragment
import coroutines.DirectContinuation
import app.util.DialogShowTask
import app.core.FragmentUtils
import app.log.LogUtils
import java.security.MessageDigest
import kotlin.coroutines.Continuation

@Suppress("unused")
object ActivityUtils : ActivityCallbacks {

	override fun onStop() {
	}

	override fun priority(): Int = 0

	@JvmStatic
	fun AppCompatActivity.hideKeyboard() {
		val i = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		// When no view has focus, a new View created here supplies the window token.
		val f = currentFocus ?: View(this)
		i.hideSoftInputFromWindow(f.windowToken, 0)
	}

	@JvmStatic
	fun identityHex(o: Any) = Integer.toHexString(System.identityHashCode(o))

	/**
	 * Walks the first i entries: types 1 and 2 append [index], types 3 to 5 append a dot and the
	 * name (the dot alone for a null name), and any other type appends nothing. Example: i=2,
	 * types [1,3], indices [0,0] and names [null,"a"] give $[0].a.
	 */
	@JvmStatic
	fun buildPathString(i: Int, types: IntArray, names: Array<String?>, indices: IntArray): String {
		val sb = StringBuilder()
		sb.append('$')
		var i1 = 0
		while (i1 < i) {
			when (types[i1].toLong()) {
				1L, 2L -> {
					sb.append('[')
					sb.append(indices[i1])
					sb.append(']')
				}
				3L, 4L, 5L -> {
					sb.append('.')
					names[i1]?.let { sb.append(it) }
				}
			}
			i1++
		}
		return sb.toString()
	}

	/**
	 * %02x on a Byte pads each byte to two lowercase digits and prints negative values unsigned,
	 * so bytes 10 and -1 become 0aff.
	 */
	@JvmStatic
	fun digestToHex(md: MessageDigest, input: ByteArray) = md.digest(input).map { "%02x".format(it) }.joinToString("")

	/**
	 * Removes the fragment using the given tag.
	 */
	@JvmStatic
	fun removeFragmentByTag(activity: AppCompatActivity, fragmentTag: String) {
		val f = activity.supportFragmentManager
		val fragment = f.findFragmentByTag(fragmentTag)
		if (fragment == null) {
			LogUtils.logDebug("  not found: $fragmentTag")
			return
		}

		if (fragment is DialogFragment) {
			val dialog = fragment.dialog
			if (dialog != null && dialog.isShowing) {
				dialog.dismiss()
				fragment.onDismiss(dialog)
			}
		}

		val transaction = f.beginTransaction()
		transaction.remove(fragment)
		transaction.commitAllowingStateLoss()
		// Executing pending transactions right away makes the removal take effect before
		// showDialogSafely calls show with the same tag.
		activity.supportFragmentManager.executePendingTransactions()
	}

	@JvmStatic
	fun openInBrowser(activity: Activity, url: Uri) {
		val intent = Intent(Intent.ACTION_VIEW, url)
		intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
		// A resolved handler outside the package android gets the intent pinned to its package;
		// otherwise the intent starts unpinned, and ActivityNotFoundException propagates to the
		// caller.
		val info = activity.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
		var ok = false
		if (info != null && info.activityInfo.packageName != "android") {
			intent.setPackage(info.activityInfo.packageName)
			activity.startActivity(intent)
			ok = true
		}
		if (!ok) {
			try {
				activity.startActivity(intent)
			} catch (e: ActivityNotFoundException) {
				throw e
			}
		}
	}

	/**
	 * DialogFragment を表示する。
	 */
	@JvmStatic
	fun showDialogSafely(activity: AppCompatActivity, fragment: DialogFragment, tag: String) {
		try {
			// 同じdialogが表示されているかもしれないので
			// 事前に同じ tag のfragmentを消す
			removeFragmentByTag(activity, tag)
			fragment.show(activity.supportFragmentManager, tag)
		} catch (e: IllegalStateException) {
			val handler = Handler(Looper.getMainLooper())
			handler.post(DialogShowTask(activity, fragment, tag))
		}
	}

	@JvmStatic
	fun showProgressDialog(activity: AppCompatActivity, args: Bundle, tag: String?, caller: String?) {
		// The dialog is forced to be non-cancelable with a null negative text and is always shown
		// under tag_progress_centering_dialog; the tag argument only goes to create.
		if (FragmentUtils.isProgressDialogShowing(activity.supportFragmentManager)) return
		args.putBoolean("IS_CANCELABLE", false)
		args.putString("negative_text", null)
		showDialogSafely(activity, ProgressDialogFragment.create(activity, args, tag, caller), "tag_progress_centering_dialog")
	}

	@JvmStatic
	fun safeToString(continuation: Continuation<*>): String {
		// Any other continuation is printed as its toString plus its identity hash in hex, falling
		// back to the class name if toString throws.
		if (continuation is DirectContinuation<*>) return continuation.toString()
		return runCatching { "$continuation@${identityHex(continuation)}" }.getOrElse {
			"${continuation.javaClass.name}@${identityHex(continuation)}"
		}
	}
}
