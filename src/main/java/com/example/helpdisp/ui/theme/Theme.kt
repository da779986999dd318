/*
 * Wraps each screen's content in MaterialTheme with the default dark colour scheme, used
 * regardless of the system's dark-mode setting.
 */
package com.example.helpdisp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Every screen draws white text on dark blue, so the dark Material 3 scheme keeps the icons and
 * buttons that take their colours from the theme readable.
 */
@Composable
fun HelpDispTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(), content = content)
}
