/*
 * Forwards every broadcast it receives to Callback.onDetached, whatever the intent's action and
 * even for a null intent. The constructor does not register the receiver.
 */
package com.talbeza.android.publus.common.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ExternalStorageDetachedReceiver(context: Context, callback: Callback) : BroadcastReceiver() {

    private val callback: Callback = callback

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            else -> {
                callback.onDetached()
            }
        }
    }

    interface Callback {
        fun onDetached()
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
