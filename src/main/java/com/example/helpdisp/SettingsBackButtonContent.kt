/*
 * Draws a back-arrow button that hands its tap entirely to onBack. Navigation is left to the
 * caller instead of finishing an Activity as BackButtonContent does.
 */
package com.example.helpdisp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SettingsBackButtonContent(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack, content = { Icon(Icons.Default.ArrowBack, contentDescription = "戻る") })
    }
}
