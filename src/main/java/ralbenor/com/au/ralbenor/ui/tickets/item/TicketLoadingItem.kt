/*
 * Shows a spinner and a message on a TicketDialogCard while shouldShow is true, with both coloured
 * by textColorOn against loaderBackgroundColor.
 */
package ralbenor.com.au.ralbenor.ui.tickets.item

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import ralbenor.com.au.ralbenor.compose.appFontFamily
import ralbenor.com.au.ralbenor.ui.tickets.dialog.TicketDialogCard
import ralbenor.com.au.ralbenor.ui.tickets.dialog.textColorOn

/** Shows that a ticket request is on its way. */
@Composable
fun TicketLoadingItem(shouldShow: Boolean, loaderBackgroundColor: Color, message: String) {
    if (!shouldShow) return
    TicketDialogCard(Modifier, loaderBackgroundColor) {
        // The indicator has no progress value, so it spins until the caller stops showing the
        // item.
        CircularProgressIndicator(color = textColorOn(loaderBackgroundColor))
        Text(message, color = textColorOn(loaderBackgroundColor), fontFamily = appFontFamily)
    }
}
