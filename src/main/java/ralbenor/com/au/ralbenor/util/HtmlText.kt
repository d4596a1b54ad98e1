/*
 * Converts HTML into a Compose AnnotatedString: HtmlCompat parses the markup into a Spanned, the
 * plain text is copied over, and underline, bold and italic spans are applied again as SpanStyles
 * over the same ranges. Spans of any other kind, such as links or colours, are dropped, and only
 * their text remains.
 */
package ralbenor.com.au.ralbenor.util

import android.graphics.Typeface
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.core.text.HtmlCompat

/** HTML text as Compose text, keeping bold, italic and underline. */
fun toAnnotatedString(text: String): AnnotatedString {
    val spanned = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT)
    return buildAnnotatedString {
        // The whole text is appended first, so every span start and end taken from spanned is also
        // a valid offset in the built string.
        append(spanned.toString())
        for (span in spanned.getSpans(0, spanned.length, Any::class.java)) {
            val style = when {
                span is UnderlineSpan -> SpanStyle(textDecoration = TextDecoration.Underline)
                // A StyleSpan with BOLD_ITALIC matches neither of these branches, so it adds no
                // style.
                span is StyleSpan && span.style == Typeface.BOLD -> SpanStyle(fontWeight = FontWeight.Bold)
                span is StyleSpan && span.style == Typeface.ITALIC -> SpanStyle(fontStyle = FontStyle.Italic)
                else -> null
            }
            style?.let { addStyle(it, spanned.getSpanStart(span), spanned.getSpanEnd(span)) }
        }
    }
}
