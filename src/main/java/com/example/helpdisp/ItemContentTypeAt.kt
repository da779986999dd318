/*
 * Turns a lazy-list index into the content type computed from the app at that index in items.
 */
package com.example.helpdisp

import android.content.pm.ApplicationInfo

internal class ItemContentTypeAt(
    private val contentType: (ApplicationInfo) -> Any?,
    private val items: List<ApplicationInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
