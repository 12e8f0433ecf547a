/*
 * Turns each incoming FCM message into a system notification when it has both a title and a body.
 * Each field comes from the notification payload first and from the data map second. Tapping the
 * notification opens StoreWebViewActivity. Afterwards, whether or not a notification was shown,
 * the method reads the current instance ID token and only logs when one exists.
 */
package com.talbeza.android.publus.common

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.talbeza.android.publus.store.activity.StoreWebViewActivity
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import jp.welvimex.chromium.base.Log
import jp.omni7.sevennet_br.R

// FCM のメッセージを受信して通知を表示する
class FCMService : FirebaseMessagingService() {
    private val TAG = "FCMService"
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        var title: String? = null
        var body: String? = null
        // A field missing from the notification payload stays null and falls back to the data map
        // on the next lines.
        remoteMessage.notification?.let {
            title = it.title
            body = it.body
        }
        if (title == null) title = remoteMessage.data["title"] //バックエンドから渡すtitle
        if (body == null) body = remoteMessage.data["body"] // バックエンドから渡すbody
        // Notify only if both title and body are present.
        if (!title.isNullOrEmpty() && !body.isNullOrEmpty()) {
            title = title!!
            body = body!!
            val intent = Intent(this, StoreWebViewActivity::class.java)
            // If StoreWebViewActivity is already in the task, the activities above it are finished
            // rather than another copy being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // FLAG_ONE_SHOT lets this PendingIntent be sent only once, and FLAG_IMMUTABLE keeps
            // its intent from being filled in by whoever sends it.
            val pendingIntent = PendingIntent.getActivity(
                this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT
                        or PendingIntent.FLAG_IMMUTABLE
            )
            val channelId = getString(R.string.default_notification_channel_id)
            val defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from API 26 on; creating one whose id already
            // exists does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    channelId,
                    "Channel title",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }
            // The fixed id makes each new notification replace the previous one instead of piling
            // up.
            val notificationId = 0
            notificationManager.notify(
                notificationId /* ID of notification */,
                notificationBuilder.build()
            )
        }
        // Refreshes the token as needed.
        val refreshToken = FirebaseInstanceId.getInstance().token
        if (refreshToken != null) {
            Log.d(TAG, "sendRegistrationTokenToServer()")
        }
    }
}
