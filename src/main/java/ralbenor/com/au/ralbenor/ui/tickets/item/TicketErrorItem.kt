/*
 * Shows a failed ticket request as a card with a title, a description, and Dismiss and Try again
 * buttons, and draws nothing while isError is false. The colours come straight from the caller
 * instead of from textColorOn, so loaderMessageColor has to contrast with loaderBackgroundColor.
 * Both buttons only call back, and hiding the card is up to the caller clearing isError.
 */
package ralbenor.com.au.ralbenor.ui.tickets.item

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.compose.appFontFamily
import ralbenor.com.au.ralbenor.ui.tickets.dialog.TicketDialogCard

/** Says that a ticket request failed, with a retry. */
@Composable
fun TicketErrorItem(
    isError: Boolean,
    title: String,
    description: String,
    loaderBackgroundColor: Color,
    loaderMessageColor: Color,
    onTryAgainClick: () -> Unit,
    onDismissCalled: () -> Unit
) {
    if (!isError) return
    // The modifier is fixed to the empty Modifier, so the caller cannot place or size this card
    // beyond the card's own padding.
    TicketDialogCard(Modifier, loaderBackgroundColor) {
        Text(title, color = loaderMessageColor, fontWeight = FontWeight.Bold, fontFamily = appFontFamily)
        Text(description, color = loaderMessageColor, fontFamily = appFontFamily)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismissCalled) { Text(stringResource(R.string.ticket_dismiss), color = loaderMessageColor) }
            // Try again comes last in the end-aligned row, so it sits at the right edge.
            TextButton(onClick = onTryAgainClick) { Text(stringResource(R.string.ticket_try_again), color = loaderMessageColor) }
        }
    }
}
