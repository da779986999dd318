/*
 * A started, unbound foreground service that keeps an UnlockReceiver registered for
 * ACTION_USER_PRESENT from onCreate to onDestroy. onCreate creates the notification channel where
 * the system needs one, enters the foreground with a low-importance notification and only then
 * registers the receiver. onDestroy unregisters it.
 */
package com.example.helpdisp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Runs in the foreground while launch on unlock is on, so that UnlockReceiver, which the system
 * delivers ACTION_USER_PRESENT to only while it is registered, hears each unlock.
 */
class UnlockService : Service() {

    private val unlockReceiver = UnlockReceiver()

    override fun onCreate() {
        super.onCreate()
        val channelId = "unlock_service_channel"
        // Notification channels exist from API 26 on; below that the builder ignores the channel
        // id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(
                NotificationChannel(channelId, "ロック解除の監視", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("ロック解除を待っています")
            .setContentText("ロック解除時にHelpDispの通知を表示します")
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()
        // UnlockReceiver's notification has the id 1.
        startForeground(2, notification)
        registerReceiver(unlockReceiver, IntentFilter(Intent.ACTION_USER_PRESENT))
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the service.
        unregisterReceiver(unlockReceiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
