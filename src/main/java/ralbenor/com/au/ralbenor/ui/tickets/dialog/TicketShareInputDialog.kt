/*
 * Collects the contact to share a ticket with, on a TicketDialogCard that shows the seat's
 * section, row and seat above a single-line field. The field starts from providedContact and keeps
 * the user's edits in local state. Continue hands the trimmed text to onContinue and Cancel calls
 * onDismissRequest, and the contact's format is not checked here.
 */
package ralbenor.com.au.ralbenor.ui.tickets.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.compose.appFontFamily
import ralbenor.com.au.ralbenor.compose.darkBackgroundColor
import ralbenor.com.au.ralbenor.compose.lightBackgroundColor
import ralbenor.com.au.ralbenor.models.ui.UserTickets

/** Asks for the e-mail address or mobile number to share the ticket with. */
@Composable
fun TicketShareInputDialog(
    visible: Boolean,
    providedContact: String?,
    seatDetails: UserTickets.SeatDetails,
    modifier: Modifier,
    isDarkTheme: Boolean,
    onContinue: (String) -> Unit,
    onDismissRequest: () -> Unit
) {
    if (!visible) return
    // Keyed on providedContact, so a new value from the caller resets the text while typing
    // survives recomposition. A null value gives an empty field. Because the early return drops
    // this state from composition, hiding the dialog and showing it again restarts from
    // providedContact.
    var contact by remember(providedContact) { mutableStateOf(providedContact.orEmpty()) }
    // The card colour comes from the theme flag, and textColorOn then picks the text colour to
    // match.
    val backgroundColor = if (isDarkTheme) darkBackgroundColor else lightBackgroundColor
    TicketDialogCard(modifier, backgroundColor) {
        Text(stringResource(R.string.ticket_share_title), color = textColorOn(backgroundColor), fontWeight = FontWeight.Bold, fontFamily = appFontFamily)
        // Any part that is null is dropped and the rest are joined with two spaces, so section "A"
        // and seat "12" with no row give "A  12".
        Text(
            listOfNotNull(seatDetails.section(), seatDetails.row(), seatDetails.seat()).joinToString("  "),
            color = textColorOn(backgroundColor),
            fontFamily = appFontFamily
        )
        OutlinedTextField(
            value = contact,
            onValueChange = { contact = it },
            label = { Text(stringResource(R.string.ticket_share_contact)) },
            singleLine = true
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismissRequest) { Text(stringResource(R.string.ticket_cancel)) }
            // Only surrounding whitespace is trimmed, so an empty or blank field still calls
            // onContinue with "".
            Button(onClick = { onContinue(contact.trim()) }) { Text(stringResource(R.string.ticket_continue)) }
        }
    }
}
