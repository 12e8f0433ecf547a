/*
 * Shows a full-screen, transparent, non-cancelable splash dialog that dismisses itself after a
 * delay. The delay comes from the DELAY_MILLIS argument, falling back to an integer resource. It
 * is posted in onResume and removed in onPause, so a pause restarts the full wait on resume. When
 * the fragment is destroyed, dismissListener is told once and then cleared.
 */
package com.talbeza.android.publus.store.activity

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import jp.omni7.sevennet_br.R

class SplashScreenFragment : DialogFragment() {

    companion object {
        const val DEFAULT_FLAG = 0
    }

    interface DismissListener {
        fun dismiss()
    }

    var dismissListener: DismissListener? = null

    /**
     * Bound to the main looper so dismiss() runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * A single Runnable instance, so onPause removes exactly the callback that onResume posted.
     */
    private val dismissRunnable = Runnable { dismiss() }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!, R.style.SplashDialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setWindowAnimations(R.style.DialogNoAnimation)
        }
        // Back presses and outside touches cannot close the splash; only the timer does.
        this.isCancelable = false
        return dialog
    }

    enum class Args {DELAY_MILLIS}

    override fun onResume() {
        super.onResume()
        // The fragment must be created with an arguments Bundle; a missing DELAY_MILLIS key uses
        // the resource value.
        val durationMillis = arguments!!.getLong(
            Args.DELAY_MILLIS.name,
            resources.getInteger(R.integer.splash_time_millisec).toLong() /*フォールバック*/
        )
        handler.postDelayed(dismissRunnable, durationMillis)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(dismissRunnable)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val params = dialog?.window?.attributes?.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT  // ディスプレイの幅にあわせる
            height = WindowManager.LayoutParams.MATCH_PARENT // ディスプレイの高さにあわせる
        }
        dialog?.window?.attributes = params
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs however the fragment ends; clearing the field means the listener is called at most
        // once per instance.
        dismissListener?.dismiss()
        dismissListener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_splash_screen, container, false)
    }
}
