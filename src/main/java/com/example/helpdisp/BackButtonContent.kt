/*
 * Draws a back-arrow button whose tap finishes the Activity behind context. If context is not an
 * Activity, the as? cast yields null, so the tap does nothing instead of throwing.
 */
package com.example.helpdisp

import android.app.Activity
import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackButtonContent(private val context: Context) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = { (context as? Activity)?.finish() },
            content = { Icon(Icons.Default.ArrowBack, contentDescription = "戻る") })
    }
}
