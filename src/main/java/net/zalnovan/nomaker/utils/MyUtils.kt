/*
 * Stateless helpers for styled text from HTML and for reading raw resources as strings.
 */
package net.zalnovan.nomaker.utils

import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.text.Spanned

object MyUtils {
    /**
     * Below Android N only the deprecated one-argument form exists; legacy mode keeps the same
     * output.
     */
    fun fromHtml(html: String): Spanned =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        else @Suppress("DEPRECATION") Html.fromHtml(html)

    /** Reads a raw resource whole as UTF-8 text. */
    fun readTextFromRaw(resources: Resources, resId: Int): String =
        resources.openRawResource(resId).bufferedReader(Charsets.UTF_8).use { it.readText() }
}
