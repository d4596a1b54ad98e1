/*
 * Renders legal text in which every address matched by the pattern becomes an underlined, tappable
 * link in the brand link colour. The full text is appended first. Each match then gets a clickable
 * annotation over its character range, and the tap handler passes the matched address out.
 */
package ralbenor.com.au.ralbenor.ui.purchase.compose.item

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.compose.appFontFamily

/** A web address in legal text, without the punctuation that may follow it. */
private val linkPattern = Regex("""https?://\S*[^\s.,;:!?)]""")

/** Legal text whose web addresses are links: a tap hands the address to [onClickLink]. */
@Composable
fun LegalTextView(
    modifier: Modifier = Modifier,
    text: String,
    onClickLink: (String) -> Unit,
    textAlign: TextAlign,
) {
    // This style covers only the linked ranges; the rest of the text keeps the black colour set on
    // Text.
    val linkStyles = TextLinkStyles(
        SpanStyle(color = colorResource(R.color.CNC_COLOR_BRAND_LINK), textDecoration = TextDecoration.Underline)
    )
    // The pattern's last character class keeps a trailing full stop, comma or closing bracket out
    // of a link. The greedy \S* backs off until the final character is not one of those.
    val annotatedText = buildAnnotatedString {
        append(text)
        // range.last is inclusive while addLink's end is exclusive, hence the +1. A match over
        // 10..29 links characters 10 up to 30.
        linkPattern.findAll(text).forEach { link ->
            addLink(
                LinkAnnotation.Clickable(link.value, linkStyles) { onClickLink(link.value) },
                link.range.first,
                link.range.last + 1
            )
        }
    }
    // Fixed 13sp type on 20sp lines; only the alignment comes from the caller.
    Text(
        text = annotatedText,
        modifier = modifier,
        color = Color.Black,
        fontSize = 13.sp,
        lineHeight = 20.sp,
        fontFamily = appFontFamily,
        textAlign = textAlign,
    )
}
