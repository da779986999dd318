/*
 * Posts a notification that opens MainActivity each time the device is unlocked, but only while
 * "launch_on_unlock" in "HelpDispPrefs" is true, the flag SettingsActivity writes when it starts
 * or stops UnlockService. Any other broadcast action is ignored.
 */
package com.example.helpdisp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

class UnlockReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // 画面のロックが解除されたかを確認
        if (intent.action == Intent.ACTION_USER_PRESENT) {
            val sharedPreferences = context.getSharedPreferences("HelpDispPrefs", Context.MODE_PRIVATE)
            val shouldLaunch = sharedPreferences.getBoolean("launch_on_unlock", false)

            if (shouldLaunch) {
                val channelId = "unlock_notification_channel"
                val channelName = "Unlock Notifications"
                // With a fixed id, each unlock replaces the previous notification instead of
                // adding another.
                val notificationId = 1

                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Android 8.0 (Oreo) 以降では通知チャンネルの作成が必要
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // Creating a channel that already exists is permitted and leaves the user's
                    // settings for it alone, so this runs on every unlock.
                    val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
                    notificationManager.createNotificationChannel(channel)
                }

                val notificationIntent = Intent(context, MainActivity::class.java)

                // Android 12 and later require a mutability flag on PendingIntents. With request
                // code 0 and the same intent, the existing PendingIntent is reused.
                val pendingIntent: PendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )

                val notification = NotificationCompat.Builder(context, channelId)
                    .setContentTitle("アプリを起動")
                    .setContentText("タップしてHelpDispを起動します")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build()

                notificationManager.notify(notificationId, notification)
            }
        }
    }
}
