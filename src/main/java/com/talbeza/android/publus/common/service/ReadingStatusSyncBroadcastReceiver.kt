/*
 * Listens on the app-local LocalBroadcastManager for INVOKE_ACTION and turns each such broadcast
 * into one ResultCallback.onResult call, carrying a success flag and an optional Throwable cause.
 * Construction registers the instance through the application context's manager. broadcastManager
 * keeps that same manager, which is the one the instance must be unregistered from. Broadcasts
 * with any other action are ignored.
 */
package com.talbeza.android.publus.common.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class ReadingStatusSyncBroadcastReceiver(context: Context, callback: ResultCallback) : BroadcastReceiver() {

    private val callback: ResultCallback = callback
    val broadcastManager: LocalBroadcastManager

    init {
        val localBroadcast = LocalBroadcastManager.getInstance(context.applicationContext)
        val filter = IntentFilter()
        filter.addAction(INVOKE_ACTION)
        localBroadcast.registerReceiver(this, filter)
        broadcastManager = localBroadcast
    }

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            INVOKE_ACTION -> {
                // Extras are keyed by the enum constant names, so a sender must use
                // ExtraKey.SUCCESS.name and ExtraKey.CAUSE.name. A missing SUCCESS extra reads as
                // false.
                val success = intent!!.getBooleanExtra(ExtraKey.SUCCESS.name, false)
                var cause: Throwable? = null
                val key = ExtraKey.CAUSE.name
                if (intent.hasExtra(key)) {
                    val extra = intent.getSerializableExtra(key)
                    // A CAUSE extra that is absent or is not a Throwable leaves cause null.
                    if (extra is Throwable) {
                        cause = extra
                    }
                }
                callback.onResult(success, cause)
            }
            else -> {}
        }
    }

    interface ResultCallback {
        fun onResult(success: Boolean, cause: Throwable?)
    }

    companion object {
        /**
         * Prefixing the class's canonical name makes the action string specific to this class,
         * ending in "ReadingStatusSyncBroadcastReceiver.ACTION_INVOKED".
         */
        val INVOKE_ACTION: String = ReadingStatusSyncBroadcastReceiver::class.java.canonicalName + ".ACTION_INVOKED"

        enum class ExtraKey { SUCCESS, CAUSE }
    }
}
