/*
 * Composes one tappable row. The click sits on the whole Row, so a tap on the icon, the gap or the
 * text triggers it.
 */
package ralbenor.com.au.ralbenor.compose

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A row with an icon and a title that acts as one button. */
@Composable
fun ButtonItem(
    title: String,
    @DrawableRes drawableResId: Int,
    modifier: Modifier,
    onClick: () -> Unit,
    textColor: Color,
    iconTintColour: Color
) {
    Row(modifier.clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        // A null contentDescription marks the icon as decorative, so accessibility services
        // announce only the title.
        Icon(painterResource(drawableResId), contentDescription = null, Modifier.size(24.dp), tint = iconTintColour)
        Spacer(Modifier.width(16.dp))
        // Fixed at 18sp. With no weight given it uses the family's normal weight, which is the
        // regular Mulish face.
        Text(title, color = textColor, fontSize = 18.sp, fontFamily = appFontFamily)
    }
}
