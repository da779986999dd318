/*
 * Draws a settings row with a white label at the start and a switch at the end, followed by a gray
 * divider. The switch shows the launchOnUnlock value fixed at construction and forwards each
 * toggle to onLaunchOnUnlockChange without changing that value. For the switch to move, the caller
 * must supply a new instance holding the updated value.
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

internal class LaunchOnUnlockItem(
    private val launchOnUnlock: Boolean,
    private val onLaunchOnUnlockChange: (Boolean) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "デバイスのロック解除時に起動",
                color = Color.White,
                fontSize = 20.sp
            )
            Switch(
                checked = launchOnUnlock,
                onCheckedChange = onLaunchOnUnlockChange
            )
        }
        Divider(
            color = Color.Gray
        )
    }
}
