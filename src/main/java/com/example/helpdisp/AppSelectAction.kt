/*
 * Adapts a callback and an app into a no-argument click handler that reports the app's package
 * name.
 */
package com.example.helpdisp

import android.content.pm.ApplicationInfo

internal class AppSelectAction(
    private val onAppSelected: (String) -> Unit,
    private val appInfo: ApplicationInfo
) : () -> Unit {
    override fun invoke() {
        onAppSelected(appInfo.packageName)
    }
}
