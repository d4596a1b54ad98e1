/*
 * Draws one selectable row made of a radio button, a 12dp gap and the text, centred vertically.
 * Whether it is selected comes entirely from the caller; the row keeps no state of its own.
 */
package ralbenor.com.au.ralbenor.ui.shows.item

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ralbenor.com.au.ralbenor.compose.TextColor
import ralbenor.com.au.ralbenor.compose.appFontFamily

/** One row of the venue and performance sheets: a radio button and its text, the whole row tappable. */
@Composable
fun RadioSelectShowDetailsItem(text: String?, selected: Boolean, onClick: () -> Unit) {
    // selectable comes before padding in the chain, so taps on the padding count too.
    // Role.RadioButton makes accessibility services treat the whole row as one radio option.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null onClick leaves the button display-only, so taps reach the row's selectable and
        // onClick runs once.
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(12.dp))
        // A null text shows as an empty label.
        Text(text = text.orEmpty(), color = TextColor, fontSize = 16.sp, fontFamily = appFontFamily)
    }
}
