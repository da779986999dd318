/*
 * Robolectric tests that start UnlockService, send broadcasts, run the main looper and then read
 * notification id 1 through the shadow NotificationManager. With "launch_on_unlock" true, a
 * user-present broadcast must post a notification whose content intent opens MainActivity, and
 * nothing may be posted once the service is destroyed, the switch is off or the action differs.
 */
package com.example.helpdisp

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnlockServiceTest {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun unlock(action: String = Intent.ACTION_USER_PRESENT) {
        app.sendBroadcast(Intent(action))
        // Broadcasts are delivered on the main looper, so receivers run only once it is idled, and
        // the assertions that follow depend on that.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun runningServiceHearsUnlockAndPostsNotificationThatOpensApp() {
        prefs.edit().putBoolean("launch_on_unlock", true).commit()
        val service = Robolectric.buildService(UnlockService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(service.get()).lastForegroundNotification != null)
        unlock()
        val notification = notifications.getNotification(1)
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component?.className)

        service.destroy()
        // Clearing the earlier notification means the null check below fails if the destroyed
        // service still posts anything.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        unlock()
        assertEquals(null, notifications.getNotification(1))
    }

    @Test
    fun switchOffOrOtherActionPostsNothing() {
        Robolectric.buildService(UnlockService::class.java).create().startCommand(0, 1)
        unlock()
        // The switch is turned on only after the first unlock has been checked with it off, so the
        // screen-on broadcast tests the action filter on its own.
        prefs.edit().putBoolean("launch_on_unlock", true).commit()
        unlock(Intent.ACTION_SCREEN_ON)
        assertEquals(null, notifications.getNotification(1))
    }
}
