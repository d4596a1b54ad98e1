/*
 * Draws a confirmation card with an icon, a title, a description and a go-back and confirm button
 * pair, and also holds the pieces the other ticket dialogs share. TicketDialogCard gives the
 * padded, rounded column that the dialogs, loaders and errors in these files draw on. textColorOn
 * picks a readable text colour for any fill by its luminance. The dialog draws nothing while
 * visible is false, so the caller keeps it in the tree and toggles the flag. Both buttons only
 * call back, which leaves hiding the dialog to the caller.
 */
package ralbenor.com.au.ralbenor.ui.tickets.dialog

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.compose.ComposeWhite
import ralbenor.com.au.ralbenor.compose.TextColor
import ralbenor.com.au.ralbenor.compose.appFontFamily

/** Asks to confirm one share action. */
@Composable
fun TicketConfirmDialog(
    visible: Boolean,
    modifier: Modifier,
    title: String,
    description: String,
    @DrawableRes iconRes: Int,
    onClickPositive: () -> Unit,
    onClickNegative: () -> Unit,
    backgroundColor: Color,
    primaryButtonColor: Color
) {
    // Returning early emits nothing, so hiding is just recomposing with visible false, and no
    // state is kept here between showings.
    if (!visible) return
    TicketDialogCard(modifier, backgroundColor) {
        // A null contentDescription marks the icon as decorative for accessibility services, so
        // the title carries the meaning.
        Image(painterResource(iconRes), contentDescription = null, Modifier.size(48.dp))
        // The text colour follows the card colour rather than the theme, so a dark backgroundColor
        // gets white text.
        Text(title, color = textColorOn(backgroundColor), fontWeight = FontWeight.Bold, fontFamily = appFontFamily)
        Text(description, color = textColorOn(backgroundColor), fontFamily = appFontFamily)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onClickNegative) { Text(stringResource(R.string.ticket_go_back), color = primaryButtonColor) }
            Button(onClick = onClickPositive, colors = ButtonDefaults.buttonColors(containerColor = primaryButtonColor)) {
                // The label is coloured against primaryButtonColor because it sits on the button's
                // fill, not on the card.
                Text(stringResource(R.string.ticket_confirm), color = textColorOn(primaryButtonColor))
            }
        }
    }
}

/** The card the ticket dialogs, loaders and errors are drawn on. */
@Composable
internal fun TicketDialogCard(modifier: Modifier, backgroundColor: Color, content: @Composable ColumnScope.() -> Unit) {
    // The first padding comes before background, so the 24dp acts as a margin around the card. The
    // 16dp after it insets the content inside the rounded fill; swapping them would paint the
    // colour into the margin.
    Column(
        modifier
            .padding(24.dp)
            .fillMaxWidth()
            .background(backgroundColor, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content
    )
}

/**
 * luminance is relative luminance from 0 to 1, and anything below 0.5 counts as dark. Black gives
 * 0 and gets ComposeWhite, white gives 1 and gets TextColor, and a colour exactly at 0.5 also gets
 * TextColor.
 */
internal fun textColorOn(background: Color) = if (background.luminance() < 0.5f) ComposeWhite else TextColor
