/*
 * Shared fragment helpers cover several jobs: showing, detecting and dismissing tagged dialogs,
 * argument checks that throw IllegalArgumentException, starting forced or recommended update
 * screens, cancelling a coroutine's job and hiding the soft keyboard. showProgressDialog calls
 * isProgressDialogShowing, and both use the tag "tag_progress_centering_dialog", so an already
 * visible progress dialog is not shown twice. Both update helpers read a version from the
 * package-named shared preferences. They delete it when VersionChecker rejects it. When a valid
 * version remains, they start an activity built by AppFiles with the stored install URL.
 */
package app.core

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.bookreader.DialogHelperContract
import app.bookshelf.series.AppFiles
import app.bookshelf.series.ViewerUtils
import app.coroutines.JobHandle
import app.util.DateInterval
import com.talbeza.android.publus.bookshelf.widget.PublusSearchView
import com.talbeza.android.publus.common.ProgressDialogFragment
import com.talbeza.android.publus.common.preference.SharedPreferencesVersionRepository.Keys
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import version.VersionChecker

object FragmentUtils : DialogHelperContract {

    @JvmStatic
    fun dismissDialogByTag(parent: Fragment, tag: String, fm: FragmentManager?): Boolean {
        // With no explicit manager, the parent's child fragment manager is searched.
        val manager = fm ?: parent.childFragmentManager
        // Returns false when nothing carries the tag, and leaves the manager untouched.
        val fragment = manager.findFragmentByTag(tag) ?: return false
        if (fragment is DialogFragment) {
            val dialog = fragment.dialog
            if (dialog != null && dialog.isShowing) {
                dialog.dismiss()
                // onDismiss is called by hand after dismiss so the fragment's own dismissal
                // handling runs before the fragment is removed.
                fragment.onDismiss(dialog)
            }
        }

        val transaction = manager.beginTransaction()
        transaction.remove(fragment)
        // commitAllowingStateLoss lets the removal go through even after state has been saved.
        // executePendingTransactions then applies it at once, so a later findFragmentByTag no
        // longer finds the fragment.
        transaction.commitAllowingStateLoss()
        manager.executePendingTransactions()

        return true
    }

    @JvmStatic
    fun checkParameterNotNull(value: Any?, label: String?) {
        if (value == null) {
            // A null label produces the message "null can not be null", because string
            // concatenation renders null as text.
            throw IllegalArgumentException(label + " can not be null")
        }
    }

    @JvmStatic
    fun checkNotNull(reference: Any?) {
        if (reference == null) {
            throw IllegalArgumentException("Object must not be null")
        }
    }

    @JvmStatic
    fun checkNotNull(reference: Any?, errorMessage: String?) {
        if (reference == null) {
            throw IllegalArgumentException(errorMessage)
        }
    }

    @JvmStatic
    fun checkNotEmpty(str: String?) {
        // Both null and the zero-length string are rejected; whitespace-only strings pass.
        if (str == null || str.isEmpty()) {
            throw IllegalArgumentException("String must not be empty")
        }
    }

    @JvmStatic
    fun checkNotEmpty(str: String?, errorMessage: String?) {
        if (str == null || str.isEmpty()) {
            throw IllegalArgumentException(errorMessage)
        }
    }

    @JvmStatic
    fun launchForcedUpdateIfRequired(applicationContext: Context): Boolean {
        val sharedPreferences =
            applicationContext.getSharedPreferences(applicationContext.packageName, Context.MODE_PRIVATE)
        val currentVersion = ViewerUtils.getVersionCode(applicationContext)
        val keys = Keys.FORCED_VERSION
        // When the key is absent, the current version code is read instead and goes through the
        // same validity check.
        val storedVersion = sharedPreferences.getInt(keys.name, currentVersion)
        // A stored version that is no longer valid is discarded
        val savedAppVer: Int? = if (!VersionChecker.isValidVersion(storedVersion)) {
            sharedPreferences.edit().remove(keys.name).apply()
            null
        } else {
            storedVersion
        }
        // A version that passed validation opens the forced-update screen, and the install URL may
        // be null. Returning true tells the caller that an update screen was started.
        if (savedAppVer != null) {
            val installPreferences =
                applicationContext.getSharedPreferences(applicationContext.packageName, Context.MODE_PRIVATE)
            val installUrl = installPreferences.getString(Keys.INSTALL_URL.name, null)
            applicationContext.startActivity(
                AppFiles.createForcedUpdateIntent(savedAppVer, applicationContext, installUrl)
            )
            return true
        }
        return false
    }

    @JvmStatic
    fun alertRecommendedUpdate(context: Context): Unit {
        val sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val currentVersion = ViewerUtils.getVersionCode(context)
        val keys = Keys.RECOMMENDED_VERSION
        val storedVersion = sharedPreferences.getInt(keys.name, currentVersion)
        // A stored version that is no longer valid is discarded
        val savedAppVer: Int? = if (!VersionChecker.isValidVersion(storedVersion)) {
            sharedPreferences.edit().remove(keys.name).apply()
            null
        } else {
            storedVersion
        }
        val now = Date()
        val intervalHours = AppConstants.DEFAULT_VALUE.toInt()
        // DateInterval supplies the Calendar field and amount added to the last alert time below.
        val interval = DateInterval(intervalHours)
        // A missing timestamp reads as 0, the epoch, so on a first check the interval has almost
        // certainly passed.
        val alertedAt = sharedPreferences.getLong(Keys.LATEST_RECOMMENDED_ALERTED_AT.name, 0L)
        // Alert again only once the interval has passed since the last alert
        val calendar = Calendar.getInstance()
        calendar.time = Date(alertedAt)
        calendar.add(interval.field, interval.amount)
        // The comparison is strict. If the last alert plus the interval lands at 12:00, a check at
        // 11:59 or exactly 12:00 shows nothing, and one at 12:01 shows the alert.
        val intervalPassed = calendar.time.before(now)
        if (savedAppVer != null && intervalPassed) {
            val installUrl = sharedPreferences.getString(Keys.INSTALL_URL.name, null)
            // This method never writes the alert timestamp, so the interval is measured from
            // whatever value was last stored under that key.
            context.startActivity(AppFiles.createRecommendedUpdateIntent(savedAppVer, context, installUrl))
        }
    }

    @JvmStatic
    fun showProgressDialog(fragment: Fragment, cm: FragmentManager?) {
        val tag = "tag_progress_centering_dialog"
        val childFm = fragment.childFragmentManager

        // Only the fragment's child manager is searched for an existing dialog, even when cm is
        // given.
        val isShowing = isProgressDialogShowing(childFm)

        if (!isShowing) {
            val option = Bundle()
            // The dialog cannot be cancelled by the user, and its negative text is null.
            option.putBoolean("IS_CANCELABLE", false)
            option.putString("negative_text", null)

            // Throws NullPointerException if the fragment is not attached to a context.
            val context = fragment.context!!

            val frag = ProgressDialogFragment.ProgressDialogCreator.create(
                context, option, null, null
            )
            // The requesting fragment is registered as target with request code 0.
            frag.setTargetFragment(fragment, 0)
            frag.show(cm ?: fragment.childFragmentManager, tag)
        }
    }

    @JvmStatic
    fun isProgressDialogShowing(manager: FragmentManager): Boolean {
        val fragment =
            manager.findFragmentByTag("tag_progress_centering_dialog") ?: return false

        return if (fragment is DialogFragment) {
            // A dialog fragment whose dialog is not yet created, or is already hidden, counts as
            // not showing.
            val isShowing = fragment.getDialog()?.isShowing ?: false
            isShowing
        } else {
            false
        }
    }

    @JvmStatic
    fun cancelCoroutine(context: CoroutineContext, cause: CancellationException?) {
        // Cancels only when the context holds a JobHandle element; otherwise nothing happens.
        context[JobHandle.Key]?.cancel(cause)
    }

    @JvmStatic
    fun hideSoftInput(fragment: Fragment, view: PublusSearchView) {
        // The window mode keeps the keyboard hidden when focus returns, while
        // hideSoftInputFromWindow below hides it right away.
        fragment.activity?.also { activity ->
            activity.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        }

        val inputManager = fragment.context?.getSystemService(Context.INPUT_METHOD_SERVICE)
                // Returns early without clearing focus when the fragment has no context or the
                // service is not an InputMethodManager.
                as? InputMethodManager ?: return
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        // Focus is cleared after hiding, so the search view no longer holds input focus.
        view.clearFocus()
    }
}
