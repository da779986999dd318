/*
 * Renders one lazy-list row per app. The index picks an ApplicationInfo from items, and its label
 * and icon are loaded through packageManager on each composition, then shown as an icon followed
 * by white text. Tapping the row runs an AppSelectAction, which passes the app's package name to
 * onAppSelected.
 */
package com.example.helpdisp

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

internal class AppItemContent(
    private val items: List<ApplicationInfo>,
    private val packageManager: PackageManager,
    private val onAppSelected: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws before anything is drawn.
        val appInfo = items[index]
        val appName = appInfo.loadLabel(packageManager).toString()
        // The drawable is loaded here and converted to a bitmap below on every composition, with
        // no caching.
        val appIcon = appInfo.loadIcon(packageManager)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(onAppSelected, appInfo) { AppSelectAction(onAppSelected, appInfo) }
                )
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                bitmap = appIcon.toBitmap().asImageBitmap(),
                contentDescription = appName,
                modifier = Modifier
                    .size(40.dp)
                    .padding(end = 8.dp)
            )
            Text(
                text = appName,
                color = Color.White,
                fontSize = 20.sp
            )
        }
    }
}
