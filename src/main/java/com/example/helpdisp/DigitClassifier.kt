/*
 * Loads the digit model from the app's assets into a TensorFlow Lite interpreter and turns a
 * drawing bitmap into the index of the highest-scoring digit. initialize has to succeed before
 * classify gives a real answer. close releases the interpreter and clears isInitialized, after
 * which initialize can be called again.
 */
package com.example.helpdisp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import org.tensorflow.lite.Interpreter
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Recognizes a digit drawn as white strokes on black with the model in assets/mnist.tflite, which
 * takes 28 x 28 gray values from 0 to 1 and gives a score for each of the ten digits.
 */
class DigitClassifier(private val context: Context) {
    private var interpreter: Interpreter? = null

    var isInitialized = false
        private set

    /** Leaves isInitialized false when the model file is missing or unreadable. */
    fun initialize() {
        try {
            val model = context.assets.open(MODEL_FILE).use { it.readBytes() }
            // The interpreter takes the model from a direct buffer; rewind moves the position back
            // to 0 after put so the whole model is read.
            val buffer = ByteBuffer.allocateDirect(model.size).order(ByteOrder.nativeOrder())
            buffer.put(model).rewind()
            interpreter = Interpreter(buffer)
            isInitialized = true
        } catch (e: Exception) {
            Log.e(TAG, "Unable to load $MODEL_FILE", e)
        }
    }

    fun classify(bitmap: Bitmap): Int {
        val scaled = Bitmap.createScaledBitmap(bitmap, INPUT_SIZE, INPUT_SIZE, true)
        val pixels = IntArray(INPUT_SIZE * INPUT_SIZE)
        scaled.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)
        val input = ByteBuffer.allocateDirect(4 * pixels.size).order(ByteOrder.nativeOrder())
        for (pixel in pixels) {
            // Averages the three channels into one gray value from 0 to 1, with white strokes near
            // 1. getPixels fills row by row, matching the model's 28 x 28 input order.
            input.putFloat((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3f / 255f)
        }
        input.rewind()
        val scores = Array(1) { FloatArray(DIGITS) }
        interpreter?.run(input, scores)
        // maxByOrNull keeps the first of equal maxima, so ties go to the lower digit.
        return scores[0].indices.maxByOrNull { scores[0][it] } ?: -1
    }

    fun close() {
        interpreter?.close()
        interpreter = null
        isInitialized = false
    }

    private companion object {
        const val TAG = "DigitClassifier"
        const val MODEL_FILE = "mnist.tflite"
        const val INPUT_SIZE = 28
        const val DIGITS = 10
    }
}
