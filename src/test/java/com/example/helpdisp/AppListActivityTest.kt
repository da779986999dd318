/*
 * Robolectric tests for choosing an app for a digit slot. Settings starts the app list, and each
 * test captures that intent, launches the list itself and reads its result. It then hands the
 * result back to Settings with receiveResult, because Robolectric does not carry results between
 * activities on its own. The first test follows the choice through to MainActivity, where drawing
 * 3 launches the chosen app; the second shows that leaving by the back arrow changes nothing.
 */
package com.example.helpdisp

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppListActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun installApps() {
        // Two launchable apps and one that is not, so the tests can check that the list shows only
        // apps that can be started.
        installApp("com.example.camera", "Camera")
        installApp("com.example.music", "Music")
        installApp("com.example.service", "Background", launchable = false)
    }

    /** Taps slot 3 in Settings and opens the list that the tap asks for. */
    private fun tapSlot3(): Intent {
        compose.onNodeWithText("3:").performClick()
        // nextStartedActivity also removes the intent from the queue, so later checks see only
        // activities started after this tap.
        return shadowOf(app).nextStartedActivity.also { assertEquals(3, it.getIntExtra("digit", -1)) }
    }

    @Test
    fun chosenAppFillsSlotAndLaunchesForItsDigit() {
        ActivityScenario.launch(SettingsActivity::class.java).use { settings ->
            val request = tapSlot3()
            ActivityScenario.launchActivityForResult<AppListActivity>(request).use { list ->
                compose.onNodeWithText("Camera").assertExists()
                compose.onNodeWithText("Background").assertDoesNotExist()
                compose.onNodeWithText("Music").performClick()
                assertEquals(Activity.RESULT_OK, list.result.resultCode)
            }
            // The list's result is delivered to Settings by hand, after which Settings shows the
            // chosen label in slot 3.
            settings.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, null) }
            compose.onNodeWithText("Music").assertExists()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Recognizing 3 must now launch the app given to slot 3; the launch can arrive after
            // the prompt, hence the wait.
            compose.recognize(3, "番号を記入しダブルタップしてください: 3")
            compose.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals("com.example.music", shadowOf(app).nextStartedActivity.component?.packageName)
        }
    }

    @Test
    fun backArrowLeavesSlotAsItWas() {
        // Slot 3 starts filled so the test can show that canceling keeps it.
        prefs.edit().putString("app_for_digit_3", "com.example.camera").commit()
        ActivityScenario.launch(SettingsActivity::class.java).use { settings ->
            val request = tapSlot3()
            ActivityScenario.launchActivityForResult<AppListActivity>(request).use { list ->
                compose.onAllNodesWithContentDescription("戻る").onLast().performClick()
                assertEquals(Activity.RESULT_CANCELED, list.result.resultCode)
            }
            settings.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_CANCELED, null) }
            compose.onNodeWithText("Camera").assertExists()
            assertEquals("com.example.camera", prefs.getString("app_for_digit_3", null))
        }
    }
}
