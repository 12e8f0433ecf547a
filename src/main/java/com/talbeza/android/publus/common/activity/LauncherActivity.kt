/*
 * Serves as the launch screen. Each start marks the shared SessionState active and restarts
 * SyncScheduler. Creation posts a ContentListener to the main thread, to run after the splash
 * delay read from resources.
 */
package com.talbeza.android.publus.common.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import jp.omni7.sevennet_br.R
import app.rental.expiry.SessionState
import app.sync.SyncScheduler
import app.error.ContentListener
import com.talbeza.android.publus.common.PublusApplication

class LauncherActivity : GenericPublusApplicationActivity() {

    override fun onStart() {
        super.onStart()
        // Cancel runs before the active flag is set and start runs after it, so the scheduler
        // always restarts with the session already marked active.
        SyncScheduler.cancel()
        val sessionState = SessionState.getInstance()
        synchronized(sessionState) {
            sessionState.active = true
        }
        SyncScheduler.start(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val delay = resources.getInteger(R.integer.splash_time_millisec)
        // postDelayed reads the delay as milliseconds. The main looper makes the listener run on
        // the UI thread.
        Handler(Looper.getMainLooper()).postDelayed(ContentListener(this, 1), delay.toLong())
    }

    override fun onResume() {
        super.onResume()
    }

    /** Sets the app up again when nothing has in this process. */
    fun setUp() {
        PublusApplication.setUp(this)
    }

    companion object {
        const val DEFAULT_VALUE2 = 0
    }
}
