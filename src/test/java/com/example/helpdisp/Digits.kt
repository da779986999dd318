/*
 * Test drawings for the digits 0 to 9, indexed by digit. Each drawing is a list of strokes and
 * each stroke a list of points. arc builds the curved parts and straight parts are listed point by
 * point, so TestSupport's draw can replay them as finger moves.
 */
package com.example.helpdisp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Digits as a person draws them: strokes of points in a unit box, y pointing down. */
object Digits {
    /**
     * Gives n + 1 points from angle from to angle to, in degrees, around (cx, cy). With y pointing
     * down, growing angles go clockwise on screen, so -100 to 260 in 24 steps closes a loop that
     * starts at the top, just left of center.
     */
    private fun arc(cx: Float, cy: Float, rx: Float, ry: Float, from: Double, to: Double, n: Int = 16) =
        (0..n).map { i ->
            val a = (from + (to - from) * i / n) * PI / 180
            (cx + rx * cos(a)).toFloat() to (cy + ry * sin(a)).toFloat()
        }

    /**
     * A stroke can join lines and arcs into one finger movement, as 2, 3, 6 and 9 do; 4 and 5 need
     * two strokes.
     */
    val strokes: List<List<List<Pair<Float, Float>>>> = listOf(
        listOf(arc(0.5f, 0.5f, 0.38f, 0.5f, -100.0, 260.0, 24)),
        listOf(listOf(0.4f to 0.15f, 0.58f to 0.0f, 0.52f to 1.0f)),
        listOf(arc(0.5f, 0.3f, 0.4f, 0.3f, 200.0, 390.0) + listOf(0.1f to 1.0f, 0.95f to 1.0f)),
        listOf(arc(0.45f, 0.25f, 0.4f, 0.25f, 210.0, 450.0) + arc(0.45f, 0.75f, 0.45f, 0.25f, -90.0, 150.0)),
        listOf(listOf(0.6f to 0.0f, 0.05f to 0.65f, 0.95f to 0.65f), listOf(0.68f to 0.05f, 0.7f to 1.0f)),
        listOf(listOf(0.2f to 0.0f, 0.15f to 0.45f) + arc(0.45f, 0.68f, 0.4f, 0.32f, -120.0, 150.0),
            listOf(0.2f to 0.0f, 0.85f to 0.0f)),
        listOf(listOf(0.75f to 0.0f, 0.3f to 0.3f) + arc(0.5f, 0.72f, 0.38f, 0.28f, 180.0, 540.0)),
        listOf(listOf(0.05f to 0.0f, 0.95f to 0.0f, 0.4f to 1.0f)),
        listOf(arc(0.5f, 0.25f, 0.32f, 0.25f, 90.0, 450.0) + arc(0.5f, 0.75f, 0.4f, 0.25f, -90.0, 270.0)),
        listOf(arc(0.5f, 0.28f, 0.38f, 0.28f, 0.0, 360.0) + listOf(0.88f to 0.28f, 0.8f to 1.0f)),
    )
}
