/*
 * Helpers shared by the Robolectric tests. They provide the application and the preferences file
 * the app reads, fake installs through the shadow package manager, and touch input that replays
 * Digits as finger strokes. recognize builds on draw and waits for the text that the background
 * classification posts.
 */
package com.example.helpdisp

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import kotlin.math.ceil
import kotlin.math.hypot
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Values written here before an activity starts are what the activity reads, so tests set slots
 * and switches this way.
 */
val prefs get() = app.getSharedPreferences("HelpDispPrefs", Context.MODE_PRIVATE)

/** Installs an app that the launcher can start, or, with launchable false, one that it can't. */
fun installApp(packageName: String, label: String, launchable: Boolean = true) {
    val packageManager = shadowOf(app.packageManager)
    packageManager.installPackage(PackageInfo().apply {
        this.packageName = packageName
        // The label is a fixed string, so lists and settings can show it without any resources.
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
        }
    })
    // A MAIN and LAUNCHER filter makes the package count as launchable and gives it a launch
    // intent.
    if (launchable) {
        val activity = ComponentName(packageName, "$packageName.Main")
        packageManager.addActivityIfNotPresent(activity)
        packageManager.addIntentFilterForActivity(
            activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
}

/** Draws the digit's strokes with one finger, a few pixels a move, as a finger goes. */
fun ComposeTestRule.draw(digit: Int) {
    onRoot().performTouchInput {
        for (stroke in Digits.strokes[digit]) {
            // Maps the unit box to 20% to 80% of the width and 35% to 85% of the height: (0.5,
            // 0.5) on a 1000 x 2000 root lands at (500, 1200).
            val points = stroke.map { (x, y) -> Offset(width * (0.2f + 0.6f * x), height * (0.35f + 0.5f * y)) }
            down(points[0])
            points.zipWithNext { a, b ->
                val steps = ceil(hypot(b.x - a.x, b.y - a.y) / 4f).toInt()
                for (i in 1..steps) moveTo(a + (b - a) * (i.toFloat() / steps))
            }
            up()
        }
    }
}

/** Draws the digit, double taps and waits until the screen shows [expected]. */
fun ComposeTestRule.recognize(digit: Int, expected: String) {
    draw(digit)
    // The double tap lands at 75% of the height, inside the area the strokes are drawn in.
    onRoot().performTouchInput { doubleClick(center + Offset(0f, height / 4f)) }
    // The result comes from a background thread; waitForIdle lets the main looper take it.
    waitUntil("digit $digit shows $expected", 10_000) {
        waitForIdle()
        onAllNodes(hasText(expected)).fetchSemanticsNodes().isNotEmpty()
    }
}
