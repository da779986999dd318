/*
 * Lets the user draw a digit with one finger and, on a double tap, classifies the drawing with
 * DigitClassifier, then answers with vibration, optional speech and launching an app mapped to
 * that digit. DrawingScreen keeps finished strokes in a state list and the stroke under the finger
 * in a separate state. Drags build paths, a long press clears them, and a double tap passes the
 * finished list to createBitmapFromPaths off the main thread. That function uses findDigitBounds
 * to size a square bitmap and findCenterOfMass to center the ink, then redraws the strokes with a
 * width scaled to the bitmap. The voice switch and the digit-to-app mapping are read from the
 * HelpDispPrefs shared preferences.
 */
package com.example.helpdisp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.PathMeasure
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.helpdisp.ui.theme.HelpDispTheme
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts DrawingScreen, wrapped in the app theme, as its only content.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            HelpDispTheme {
                DrawingScreen()
            }
        }
    }
}

@Composable
fun DrawingScreen() {
    // Status line shown above the canvas; it holds the prompt, the prompt plus the last accepted
    // digit, or an error message.
    var recognizedText by remember { mutableStateOf("番号を記入しダブルタップしてください") }
    // Finished strokes; only these are classified, so a stroke still being dragged when a double
    // tap lands is not included.
    val completedPaths = remember { mutableStateListOf<Path>() }
    // Stroke currently under the finger; null between drags and after clearing.
    var currentPath by remember { mutableStateOf<Path?>(null) }
    // lineTo mutates the Path in place, so currentPath keeps the same reference and its state
    // never notifies; the Canvas reads this counter, so bumping it on each move forces a repaint.
    var forceRedraw by remember { mutableIntStateOf(0) }

    val context = LocalContext.current
    // Remembered so one classifier lives across recompositions; it is closed in onDispose below.
    val digitClassifier = remember { DigitClassifier(context) }
    val coroutineScope = rememberCoroutineScope()

    // Kept in state so the gesture handlers and the dispose block reach the engine once the effect
    // creates it; while it is null, every speak and shutdown call is skipped by the safe calls.
    var tts by remember { mutableStateOf<TextToSpeech?>(null) }

    // Runs once on first composition: creates the speech engine, initializes the classifier, and
    // replaces the prompt with a missing-model message if isInitialized is still false, in which
    // case double taps do nothing.
    LaunchedEffect(Unit) {
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // The Japanese locale is set only when the engine reports success; on failure the
                // engine keeps its default language.
                tts?.language = Locale.JAPANESE
            }
        }
        digitClassifier.initialize()

        if (!digitClassifier.isInitialized) {
            recognizedText = "モデルファイル 'mnist.tflite' が見つかりません。assetsフォルダを確認してください。"
        }
    }

    // When DrawingScreen leaves composition, releases the classifier and stops and shuts down the
    // speech engine.
    DisposableEffect(Unit) {
        onDispose {
            digitClassifier.close()
            tts?.stop()
            tts?.shutdown()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    IconButton(onClick = { (context as? Activity)?.finish() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "戻る")
                    }
                },
                actions = {
                    IconButton(onClick = {
                        context.startActivity(Intent(context, SettingsActivity::class.java))
                    }) {
                        Icon(Icons.Default.Settings, contentDescription = "設定")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF000033)
                )
            )
        },
        containerColor = Color(0xFF000033)
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = recognizedText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                color = Color.White,
                fontSize = 19.sp,
                textAlign = TextAlign.Center
            )

            // The drawing surface takes all height left under the status text through weight(1f).
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .pointerInput(true) {
                        // The tap and drag detectors run as two child coroutines so both watch the
                        // same pointer stream at once; the constant key true keeps this block from
                        // restarting on recomposition.
                        coroutineScope {
                            // タップジェスチャー（ダブルタップ、ロングタップ）
                            launch {
                                detectTapGestures(
                                    onDoubleTap = {
                                        if (completedPaths.isNotEmpty() && digitClassifier.isInitialized) {
                                            // Launched in the composition scope, not the
                                            // pointer-input scope, so the work runs outside the
                                            // gesture detector; only bitmap rendering and
                                            // classification move to Dispatchers.Default, while
                                            // state updates, speech, vibration and startActivity
                                            // resume on the scope's own dispatcher.
                                            coroutineScope.launch {
                                                val predictedDigit =
                                                    withContext(Dispatchers.Default) {
                                                        val bitmap = createBitmapFromPaths(completedPaths)
                                                        digitClassifier.classify(bitmap)
                                                    }
                                                // Preferences are read on every double tap, so
                                                // changes made in SettingsActivity apply without
                                                // restarting this screen.
                                                val prefs = context.getSharedPreferences(
                                                    "HelpDispPrefs",
                                                    Context.MODE_PRIVATE
                                                )
                                                val isVoiceEnabled =
                                                    prefs.getBoolean("voice_enabled", false)

                                                // Only results 0 through 6 are accepted; any other
                                                // value from classify, such as 7 or 9, takes the
                                                // error branch and launches nothing.
                                                if (predictedDigit in 0..6) {
                                                    if (isVoiceEnabled)
                                                        tts?.speak(
                                                            predictedDigit.toString(),
                                                            TextToSpeech.QUEUE_FLUSH,
                                                            null,
                                                            null
                                                        )
                                                    val vibrator =
                                                        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                                    // VibrationEffect needs API 26 or later; older
                                                    // devices use the deprecated duration overload, both
                                                    // giving a 100 ms buzz.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        vibrator.vibrate(
                                                            VibrationEffect.createOneShot(
                                                                100,
                                                                VibrationEffect.DEFAULT_AMPLITUDE
                                                            )
                                                        )
                                                    } else {
                                                        @Suppress("DEPRECATION")
                                                        vibrator.vibrate(100)
                                                    }
                                                    recognizedText =
                                                        "番号を記入しダブルタップしてください: $predictedDigit"
                                                    // The package is stored per digit under a key built
                                                    // from the digit, e.g. app_for_digit_3 for 3; with
                                                    // no entry only the feedback above happens.
                                                    val packageName =
                                                        prefs.getString("app_for_digit_$predictedDigit", null)
                                                    if (packageName != null) {
                                                        val launchIntent =
                                                            context.packageManager.getLaunchIntentForPackage(
                                                                packageName
                                                            )
                                                        // getLaunchIntentForPackage returns null when the
                                                        // package is not installed or has no launcher
                                                        // activity, and then only the failure message is
                                                        // shown.
                                                        if (launchIntent != null) {
                                                            context.startActivity(launchIntent)
                                                        } else {
                                                            recognizedText = "アプリを起動できませんでした"
                                                        }
                                                    }
                                                } else {
                                                    val errorMessage = "認識できませんでした"
                                                    recognizedText = errorMessage
                                                    if (isVoiceEnabled)
                                                        tts?.speak(
                                                            errorMessage,
                                                            TextToSpeech.QUEUE_FLUSH,
                                                            null,
                                                            null
                                                        )
                                                }
                                                // Strokes are cleared after every classification,
                                                // accepted or not, so the next digit starts on an
                                                // empty canvas.
                                                completedPaths.clear()
                                                currentPath = null
                                            }
                                        }
                                    },
                                    onLongPress = {
                                        completedPaths.clear()
                                        currentPath = null
                                        val prefs = context.getSharedPreferences("HelpDispPrefs", Context.MODE_PRIVATE)
                                        val isVoiceEnabled = prefs.getBoolean("voice_enabled", false)
                                        recognizedText = "番号を記入しダブルタップしてください"
                                        if (isVoiceEnabled) {
                                            tts?.speak(
                                                "番号を記入しダブルタップしてください",
                                                TextToSpeech.QUEUE_FLUSH,
                                                null,
                                                null
                                            )
                                        }
                                    }
                                )
                            }

                            // ドラッグジェスチャー（1本指の描画）
                            launch {
                                // onDragStart opens a new path at the touch point, onDrag extends
                                // it with a straight segment per move, onDragEnd moves it into
                                // completedPaths and onDragCancel discards it.
                                detectDragGestures(
                                    onDragStart = { offset ->
                                        currentPath = Path().apply {
                                            moveTo(
                                                offset.x,
                                                offset.y
                                            )
                                        }
                                    },
                                    onDrag = { change, _ ->
                                        currentPath?.let {
                                            it.lineTo(change.position.x, change.position.y)
                                            forceRedraw++
                                        }
                                    },
                                    onDragEnd = {
                                        currentPath?.let { completedPaths.add(it) }
                                        currentPath = null
                                    },
                                    onDragCancel = {
                                        currentPath = null
                                    }
                                )
                            }
                        }
                    }
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // 描画中のパス更新で再描画させるために読み取る
                    forceRedraw
                    // Finished strokes are painted first and the live stroke last, with the same
                    // white 10 px round stroke, so a stroke looks unchanged when it moves to the
                    // finished list.
                    completedPaths.forEach { p ->
                        drawPath(
                            path = p,
                            color = Color.White,
                            style = Stroke(
                                width = 10f,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round
                            )
                        )
                    }
                    currentPath?.let { p ->
                        drawPath(
                            path = p,
                            color = Color.White,
                            style = Stroke(
                                width = 10f,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round
                            )
                        )
                    }
                }
            }
        }
    }
}


/**
 * Merges every stroke into one android.graphics.Path and returns its bounding box; an empty list
 * gives an all-zero RectF, and any path not backed by AndroidPath throws
 * UnsupportedOperationException.
 */
fun findDigitBounds(paths: List<Path>): RectF {
    if (paths.isEmpty()) return RectF()
    val combinedPath = android.graphics.Path()
    paths.forEach { path ->
        val androidPath =
            (path as? AndroidPath)?.internalPath
                ?: throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
        combinedPath.addPath(androidPath)
    }
    val bounds = RectF()
    // Passing true computes exact bounds from the path geometry rather than from its control
    // points.
    combinedPath.computeBounds(bounds, true)
    return bounds
}

/**
 * Averages points sampled every 1 px of arc length along each stroke, so longer strokes weigh
 * more; e.g. a 300 px stroke adds about 300 samples and a 50 px one about 50.
 */
fun findCenterOfMass(paths: List<Path>): Offset {
    var totalX = 0f
    var totalY = 0f
    var totalPixels = 0f
    val point = FloatArray(2)

    paths.forEach { path ->
        val androidPath =
            (path as? AndroidPath)?.internalPath
                ?: throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
        val pathMeasure = PathMeasure(androidPath, false)
        val pathLength = pathMeasure.length
        var distance = 0f
        val sampleInterval = 1.0f

        // A zero-length path, such as a tap with no movement, adds no samples; a 2.5 px stroke is
        // sampled at 0, 1 and 2.
        while (distance < pathLength) {
            pathMeasure.getPosTan(distance, point, null)
            totalX += point[0]
            totalY += point[1]
            totalPixels++
            distance += sampleInterval
        }
    }

    // With no samples at all the center falls back to the origin.
    return if (totalPixels > 0) Offset(totalX / totalPixels, totalY / totalPixels) else Offset.Zero
}

/**
 * Renders the strokes into a square ARGB_8888 bitmap: white ink on black, the ink's center of mass
 * at the bitmap center, the square's side twice the larger side of the bounding box.
 */
fun createBitmapFromPaths(paths: List<Path>): Bitmap {
    val bounds = findDigitBounds(paths)
    // RectF.isEmpty is true when width or height is zero, so an empty list or a single perfectly
    // horizontal or vertical stroke yields a 1x1 bitmap.
    if (bounds.isEmpty) {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }
    val centerOfMass = findCenterOfMass(paths)
    val digitSize = Math.max(bounds.width(), bounds.height())
    // digitSize * 1.5 / 0.75 equals digitSize * 2; e.g. bounds of 200 x 120 give digitSize 200 and
    // bitmapSize 400.
    val bitmapSize = (digitSize * 1.5f / 0.75f).toInt()

    // Guards truncation to zero, e.g. a 0.4 px digit gives (0.8).toInt() = 0, which createBitmap
    // would reject.
    if (bitmapSize <= 0) {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    canvas.drawColor(android.graphics.Color.BLACK)
    val halfSize = bitmapSize.toFloat() / 2.0f
    // Shifts the center of mass onto the bitmap center; e.g. bitmapSize 400 and center (150, 300)
    // translate by (50, -100), so the ink is centered even when the digit is lopsided inside its
    // box.
    canvas.translate(halfSize - centerOfMass.x, halfSize - centerOfMass.y)

    val paint = Paint().apply {
        color = android.graphics.Color.WHITE
        // The stroke width grows with the bitmap so the ink stays in proportion; a 400 px bitmap
        // gives about 28.6 px.
        this.strokeWidth = bitmapSize.toFloat() / 14.0f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        isAntiAlias = true
    }

    // Strokes are drawn at their screen coordinates, so the translate above is what positions
    // them.
    paths.forEach { path ->
        val androidPath = (path as? AndroidPath)?.internalPath
            ?: throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
        canvas.drawPath(androidPath, paint)
    }
    return bitmap
}

/**
 * Preview renders the full DrawingScreen inside the theme.
 */
@Preview(showBackground = true)
@Composable
fun DefaultPreview() {
    HelpDispTheme {
        DrawingScreen()
    }
}
