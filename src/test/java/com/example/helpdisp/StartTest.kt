/*
 * Checks that MainActivity is the package's launcher entry and that its first screen shows the
 * prompt, the back arrow and the settings gear. It then draws the window's decor view into a
 * bitmap and writes that out as a PNG.
 */
package com.example.helpdisp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android's launcher does, from the launch intent of its package, and saves a
 * picture of the first screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherOpensDrawingScreenWithPromptUnderTopBar() {
        // The !! fails the test when the manifest declares no launcher activity.
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(launchIntent).use { scenario ->
            compose.onNodeWithText("番号を記入しダブルタップしてください").assertExists()
            compose.onNodeWithContentDescription("戻る").assertExists()
            compose.onNodeWithContentDescription("設定").assertExists()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(picture))
                // The path is relative to the test's working directory; PNG is lossless, so the
                // quality argument has no effect.
                File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
