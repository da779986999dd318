package com.example.helpdisp

import android.content.pm.ApplicationInfo

/**
 * A null key makes the lazy list fall back to position-based item keys.
 */
internal object NoItemKey : (ApplicationInfo) -> Any? {
    override fun invoke(
        it: ApplicationInfo
    ): Any? = null

}
