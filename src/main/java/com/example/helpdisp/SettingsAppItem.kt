/*
 * Renders one row of a lazy list for a numbered slot that may hold an installed app's package
 * name. Item looks up the slot's package in selectedApps by index, resolves its label and icon
 * through the PackageManager, and shows them after the index. Tapping the left part calls
 * onSelectApp, and a reset button that calls onResetApp appears only when a package is assigned.
 * The class holds no state of its own: the caller owns the map and must react to both callbacks.
 */
package com.example.helpdisp

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

internal class SettingsAppItem(
    private val selectedApps: Map<Int, String>,
    private val onSelectApp: (Int) -> Unit,
    private val onResetApp: (Int) -> Unit
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val pkg = selectedApps[index]
        val context = LocalContext.current
        val pm = context.packageManager

        // Keyed on pkg, so the lookup reruns only when this slot's package changes. A package that
        // is not installed throws NameNotFoundException and resolves to null instead of crashing.
        val appInfo = remember(pkg) {
            pkg?.let {
                try {
                    pm.getApplicationInfo(it, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }
            }
        }

        // Falls back in two cases: a package that failed to resolve gets one fixed text, and an
        // empty slot (pkg null) gets the other.
        val label = appInfo?.loadLabel(pm)?.toString()
            ?: (if (pkg != null) "不明なアプリ" else "アプリを選択")

        // Unlike appInfo, the icon is not remembered, so it is loaded again on every
        // recomposition.
        val icon: Drawable? = appInfo?.loadIcon(pm)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the clickable area all the width left over by the reset button,
            // which keeps the button at the right edge.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onSelectApp(index) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "$index:",
                    color = Color.White,
                    fontSize = 20.sp,
                    modifier = Modifier.padding(end = 8.dp)
                )

                // No icon is drawn when appInfo is null, so empty or unresolved slots show only
                // the index and label.
                if (icon != null) {
                    Image(
                        bitmap = icon.toBitmap().asImageBitmap(),
                        contentDescription = label,
                        modifier = Modifier
                            .size(40.dp)
                            .padding(end = 8.dp)
                    )
                }

                Text(text = label, color = Color.White, fontSize = 20.sp)
            }

            // The reset button appears only when the map has an entry for this index.
            if (pkg != null) {
                TextButton(onClick = { onResetApp(index) }) {
                    Text("解除")
                }
            }
        }
        Divider(color = Color.Gray)
    }
}
