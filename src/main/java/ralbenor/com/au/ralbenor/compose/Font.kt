/*
 * Mulish font families for Compose text.
 */
package ralbenor.com.au.ralbenor.compose

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import ralbenor.com.au.ralbenor.R

val appFontFamily = FontFamily(
    Font(R.font.mulish_regular, FontWeight.Normal),
    Font(R.font.mulish_bold, FontWeight.Bold)
)

/**
 * Builds a new family on every call. It holds only the bold face, so text in it is bold whatever
 * weight is asked for.
 */
fun getMulishBoldFontFamily(): FontFamily = FontFamily(Font(R.font.mulish_bold, FontWeight.Bold))
