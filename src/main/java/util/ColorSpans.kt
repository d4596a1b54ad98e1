/*
 * Wraps a colour resource in a ForegroundColorSpan, resolving it through ContextCompat against the
 * given context.
 */
package util

import android.content.Context
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** Text spans in the app's colours. */
object ColorSpans {
    fun create(context: Context, @ColorRes colorRes: Int) = ForegroundColorSpan(ContextCompat.getColor(context, colorRes))
}
