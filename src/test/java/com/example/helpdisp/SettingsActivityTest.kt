/*
 * Robolectric tests of the settings screen. They cover digit slots read from and written to the
 * preferences, the two switches, the link rows, the back arrow, and the permission sequence that
 * turning on launch on unlock goes through. The unlock switch is the first toggleable node and the
 * voice switch the second. Started services and activities are read from the shadow application's
 * queues, each read consuming one entry.
 */
package com.example.helpdisp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun start() = ActivityScenario.launch(SettingsActivity::class.java)

    private val unlockSwitch get() = compose.onAllNodes(isToggleable())[0]

    /**
     * Reads and removes the next started service; a null anywhere along the chain makes the
     * comparison fail instead of throwing.
     */
    private fun assertUnlockServiceStarted() =
        assertEquals(UnlockService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

    @Test
    fun slotsShowStoredAppsAndReleaseEmptiesOne() {
        installApp("com.example.mail", "Mail")
        // Slot 0 names an installed app, slot 1 one that is not installed.
        prefs.edit().putString("app_for_digit_0", "com.example.mail")
            .putString("app_for_digit_1", "com.example.gone").commit()
        start().use {
            // The installed app appears both as its icon, found by content description, and as its
            // label; the missing one appears as the unknown-app text.
            compose.onNodeWithContentDescription("Mail").assertExists()
            compose.onNodeWithText("Mail").assertExists()
            compose.onNodeWithText("不明なアプリ").assertExists()
            // Only composed nodes are counted: four empty slots show the choose text beside the
            // two filled ones.
            assertEquals(4, compose.onAllNodesWithText("アプリを選択").fetchSemanticsNodes().size)
            // Index 1 is slot 1's release button, as the key check below confirms; releasing
            // empties the slot, so five slots now show the choose text.
            compose.onAllNodesWithText("解除")[1].performClick()
            compose.onNodeWithText("不明なアプリ").assertDoesNotExist()
            assertEquals(5, compose.onAllNodesWithText("アプリを選択").fetchSemanticsNodes().size)
            assertFalse(prefs.contains("app_for_digit_1"))
        }
    }

    @Test
    fun switchesShowStoredStateAndVoiceSwitchStoresIt() {
        // Launch on unlock is stored as on before start, so the switch has to show it without any
        // click.
        prefs.edit().putBoolean("launch_on_unlock", true).commit()
        start().use {
            unlockSwitch.assertIsOn()
            // The voice switch goes through no permission step and stores its new state at once.
            compose.onAllNodes(isToggleable())[1].assertIsOff().performClick().assertIsOn()
            assertTrue(prefs.getBoolean("voice_enabled", false))
        }
    }

    @Test
    fun linkRowsOpenTheBrowser() {
        start().use {
            for ((row, url) in listOf("使い方" to "https://vendor.example/helpdisp/",
                    "プライバシーポリシー" to "https://vendor.example/privacypolicy_app")) {
                // A row may lie outside the visible part of the scrolling list, so each one is
                // scrolled into view before the click.
                compose.onNode(hasScrollAction()).performScrollToNode(hasText(row))
                compose.onNodeWithText(row).performClick()
                val intent = shadowOf(app).nextStartedActivity
                // Each row opens its page with a plain view intent.
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals(Uri.parse(url), intent.data)
            }
        }
    }

    @Test
    fun backArrowClosesSettings() {
        start().use { scenario ->
            compose.onNodeWithContentDescription("戻る").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun launchOnUnlockWithBothPermissionsStartsService() {
        // Both permissions are granted up front, so turning the switch on goes straight to storing
        // the value and starting the service.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start().use {
            unlockSwitch.performClick().assertIsOn()
            assertTrue(prefs.getBoolean("launch_on_unlock", false))
            assertUnlockServiceStarted()
            unlockSwitch.performClick().assertIsOff()
            assertFalse(prefs.getBoolean("launch_on_unlock", true))
            // Turning the switch off stores false and stops the same service.
            assertEquals(UnlockService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        }
    }

    @Test
    fun overlayIsAskedFirstThenNotificationsAndEitherRefusalTurnsSwitchOff() {
        ShadowSettings.setCanDrawOverlays(false)
        start().use { scenario ->
            for (overlayGrantedOnReturn in listOf(false, true)) {
                unlockSwitch.performClick()
                val request = shadowOf(app).nextStartedActivity
                // The overlay permission is asked first, through the system's settings screen.
                assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.action)
                ShadowSettings.setCanDrawOverlays(overlayGrantedOnReturn)
                scenario.onActivity { activity ->
                    shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
                    val permissions = shadowOf(activity).lastRequestedPermission
                    if (overlayGrantedOnReturn) {
                        assertEquals(Manifest.permission.POST_NOTIFICATIONS, permissions.requestedPermissions.single())
                        // The denial goes straight to the activity with the request code it used.
                        activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions,
                            intArrayOf(PackageManager.PERMISSION_DENIED))
                    }
                }
                unlockSwitch.assertIsOff()
                assertFalse(prefs.getBoolean("launch_on_unlock", true))
                // Restores the refusal so the next round starts the same way.
                ShadowSettings.setCanDrawOverlays(false)
            }
        }
    }
}
