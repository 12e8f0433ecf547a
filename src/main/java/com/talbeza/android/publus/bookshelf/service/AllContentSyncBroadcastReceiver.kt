/*
 * Carries the outcome of an all-content sync over the app-local broadcast bus. The static send
 * packs a success flag and an optional Throwable into an ACTION_INVOKED intent. Each receiver
 * instance registers itself when constructed and passes every matching broadcast to its Callback.
 * Sender and receivers agree only through the action string and the ExtraKey names.
 */
package com.talbeza.android.publus.bookshelf.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * 全コンテンツ同期の実行結果をブロードキャストする
 * こいつを通して同期の成否を受け取る
 */
class AllContentSyncBroadcastReceiver(context: Context, private val callback: Callback) : BroadcastReceiver() {

    companion object {
        val ACTION_INVOKED = "${AllContentSyncBroadcastReceiver::class.java.canonicalName}.ACTION_INVOKED"
        fun send(context: Context, success: Boolean, cause: Throwable?) {
            val intent = Intent(ACTION_INVOKED)
            intent.putExtra(ExtraKey.SUCCESS.name, success)
            // The cause travels as a Serializable extra and is left out when null, so the receiver
            // checks hasExtra rather than relying on a null value.
            if (cause != null) intent.putExtra(ExtraKey.CAUSE.name, cause)
            val broadcaster = LocalBroadcastManager.getInstance(context.applicationContext)
            broadcaster.sendBroadcast(intent)
        }

        enum class ExtraKey { SUCCESS, CAUSE }
    }

    interface Callback {
        fun onResult(success: Boolean, cause: Throwable?)
    }

    /**
     * Registering in the initializer means construction alone starts listening, and the
     * application context keeps the manager from being tied to an Activity.
     */
    val broadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(context.applicationContext).apply {
        registerReceiver(this@AllContentSyncBroadcastReceiver, IntentFilter().apply {
            addAction(ACTION_INVOKED)
        })
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            ACTION_INVOKED -> {
                // A broadcast without the SUCCESS extra reads as a failure.
                val success: Boolean = intent!!.getBooleanExtra(ExtraKey.SUCCESS.name, false)
                val cause: Throwable? = if (intent.hasExtra(ExtraKey.CAUSE.name))
                    // The safe cast gives null instead of throwing if the extra is not a
                    // Throwable.
                    intent.getSerializableExtra(ExtraKey.CAUSE.name) as? Throwable
                else {
                    null
                }
                callback.onResult(success, cause)
            }
        }
    }
}
