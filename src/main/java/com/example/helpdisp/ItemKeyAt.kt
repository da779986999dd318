/*
 * Turns a lazy-list index into the key computed from the app at that index. Indexes outside items
 * throw.
 */
package com.example.helpdisp

import android.content.pm.ApplicationInfo

internal class ItemKeyAt(
    private val key: (ApplicationInfo) -> Any,
    private val items: List<ApplicationInfo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
