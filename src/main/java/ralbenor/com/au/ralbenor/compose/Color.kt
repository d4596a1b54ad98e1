/*
 * Top-level ARGB colours for Compose screens; the background and primary colours come in light and
 * dark pairs.
 */
package ralbenor.com.au.ralbenor.compose

import androidx.compose.ui.graphics.Color

val TextColor = Color(0xFF1C1C1C)
val onSurfaceLightEmphasisMedium = Color(0x99000000)
val CardBorderColor = Color(0xFFD6D6D6)
val ComposeWhite = Color(0xFFFFFFFF)
val ComposePlaceholderTextColor = Color(0xFF8A8A8A)
val darkBackgroundColor = Color(0xFF121212)
val lightBackgroundColor = Color(0xFFFFFFFF)
val darkPrimaryColor = Color(0xFF8AB4F8)
val lightPrimaryColor = Color(0xFF1A4FA0)
