/*
 * A function object that maps every ApplicationInfo to the same null content type.
 */
package com.example.helpdisp

import android.content.pm.ApplicationInfo

/**
 * Gives every item the same null content type, so any row can be reused for any other.
 */
internal object NoContentType : (ApplicationInfo) -> Any? {
    override fun invoke(
        it: ApplicationInfo
    ): Any? = null

}
