/*
 * Robolectric tests of the drawing screen. Each test stores its preferences first, launches
 * MainActivity and draws with the shared helpers. It then checks the prompt text, the started
 * activities, vibration and speech. NoModelAssets replaces asset opening for one test so the
 * classifier cannot load its model.
 */
package com.example.helpdisp

import android.content.Intent
import android.content.res.AssetManager
import android.os.Vibrator
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import java.io.FileNotFoundException
import java.io.InputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowArscAssetManager14
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * After a recognized digit the screen shows this prompt followed by ": " and the digit.
 */
private const val PROMPT = "番号を記入しダブルタップしてください"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun start() = ActivityScenario.launch(MainActivity::class.java)

    @Test
    fun namesEachDigitDrawnByHand() {
        start().use {
            for (digit in 0..9) {
                // The hand-drawn 7, 8 and 9 are expected to show the failure message while 0 to 6
                // are recognized, so a change to the model or to Digits that alters any of these
                // outcomes fails here.
                compose.recognize(digit, if (digit <= 6) "$PROMPT: $digit" else "認識できませんでした")
            }
            // No slot is set, so recognition alone starts nothing.
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    @Test
    fun recognizedDigitVibratesAndLaunchesItsApp() {
        installApp("com.example.three", "Three")
        // Slot 3 holds an installed app, so recognizing 3 has to launch it.
        prefs.edit().putString("app_for_digit_3", "com.example.three").commit()
        start().use {
            compose.recognize(3, "$PROMPT: 3")
            // Under the test's dispatcher the rest of the result may run on the classifier's thread.
            compose.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
            assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
            assertEquals("com.example.three", shadowOf(app).nextStartedActivity.component?.packageName)
        }
    }

    @Test
    fun storedAppThatIsGoneCannotBeLaunched() {
        // Slot 2 names a package that was never installed, so the launch fails and the screen
        // shows the failure text instead.
        prefs.edit().putString("app_for_digit_2", "com.example.gone").commit()
        start().use {
            compose.recognize(2, "アプリを起動できませんでした")
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    @Test
    fun voiceOnSpeaksTheDigitOrTheMessage() {
        prefs.edit().putBoolean("voice_enabled", true).commit()
        start().use {
            compose.recognize(5, "$PROMPT: 5")
            // The activity's TextToSpeech is the last instance Robolectric saw created; a
            // recognized digit is spoken as just the digit.
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            assertEquals("5", tts.lastSpokenText)
            compose.recognize(8, "認識できませんでした")
            // Speech for the failure may come after the text appears, so the test waits for it.
            compose.waitUntil { tts.lastSpokenText == "認識できませんでした" }
            // A long press resets the prompt and speaks it.
            compose.onRoot().performTouchInput { longClick() }
            assertEquals(PROMPT, tts.lastSpokenText)
        }
    }

    @Test
    fun longPressClearsStrokesAndResetsPrompt() {
        start().use {
            compose.recognize(1, "$PROMPT: 1")
            // Strokes drawn but not recognized, so the long press has something to clear.
            compose.draw(4)
            compose.onRoot().performTouchInput { longClick() }
            compose.onNodeWithText(PROMPT).assertExists()
            // The strokes are gone, so a double tap has nothing to recognize.
            compose.onRoot().performTouchInput { doubleClick() }
            compose.waitForIdle()
            compose.onNodeWithText(PROMPT).assertExists()
        }
    }

    @Test
    @Config(shadows = [NoModelAssets::class])
    fun withoutModelSaysSoAndIgnoresDoubleTap() {
        start().use {
            val message = "モデルファイル 'mnist.tflite' が見つかりません。assetsフォルダを確認してください。"
            compose.onNodeWithText(message).assertExists()
            compose.draw(3)
            // Without a model a double tap is ignored and the message stays.
            compose.onRoot().performTouchInput { doubleClick() }
            compose.waitForIdle()
            compose.onNodeWithText(message).assertExists()
        }
    }

    @Test
    fun gearOpensSettingsAndBackCloses() {
        start().use { scenario ->
            compose.onNodeWithContentDescription("設定").performClick()
            // The gear starts SettingsActivity; the back arrow then finishes MainActivity itself.
            assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
            compose.onNodeWithContentDescription("戻る").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}

/** The app's assets with no file in them, so no model either. */
@Implements(AssetManager::class)
class NoModelAssets : ShadowArscAssetManager14() {
    @Implementation
    fun open(fileName: String, accessMode: Int): InputStream = throw FileNotFoundException(fileName)
}
