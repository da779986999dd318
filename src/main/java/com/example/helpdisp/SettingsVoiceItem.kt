/*
 * Renders a single settings row with a label, a Switch for the voice feature, and a divider below
 * it. The switch holds no state here. It shows voiceEnabled as passed in and forwards each toggle
 * to onVoiceEnabledChange, so the caller must store the new value and pass it back for the switch
 * to change position.
 */
package com.example.helpdisp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SettingsVoiceItem(
    private val voiceEnabled: Boolean,
    private val onVoiceEnabledChange: (Boolean) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        // SpaceBetween puts the label at the left edge and the switch at the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = "音声機能を有効にする",
                color = Color.White,
                fontSize = 20.sp
            )
            Switch(
                checked = voiceEnabled,
                onCheckedChange = onVoiceEnabledChange
            )
        }
        Divider(color = Color.Gray)
    }
}
