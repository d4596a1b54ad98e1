/*
 * Shows a full-height bottom sheet of venue radio rows under a title and reports a tapped venue
 * straight back through onConfirmClicked. The highlighted row is local state seeded from the venue
 * argument, and dismissing only calls onDismissClicked.
 */
package ralbenor.com.au.ralbenor.ui.shows.dialog

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.compose.appFontFamily
import ralbenor.com.au.ralbenor.compose.onSurfaceLightEmphasisMedium
import ralbenor.com.au.ralbenor.models.ShowDetails
import ralbenor.com.au.ralbenor.ui.shows.item.RadioSelectShowDetailsItem

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectVenueDialog(
    venues: List<ShowDetails.Data.Venue>,
    venue: ShowDetails.Data.Venue?,
    onConfirmClicked: (ShowDetails.Data.Venue) -> Unit,
    onDismissClicked: () -> Unit
) {
    // remember has no key, so the seed is read once: a later venue argument does not move the
    // highlight while the sheet stays composed, and a null seed leaves every row unselected.
    val selectedVenueState = remember { mutableStateOf(venue) }
    // skipPartiallyExpanded = true opens the sheet at full height with no halfway stop.
    ModalBottomSheet(
        onDismissRequest = { onDismissClicked() },
        modifier = Modifier,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        content = {
            Text(
                text = stringResource(id = R.string.select_theatre),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                color = onSurfaceLightEmphasisMedium,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = appFontFamily,
                textAlign = TextAlign.Center
            )
            LazyColumn {
                // The loop variable shadows the venue parameter, so each row uses its list entry;
                // an empty list leaves only the title and bottom spacer.
                for (venue in venues) {
                    item {
                        // A row is selected when it equals the remembered venue under ==; a tap
                        // moves the highlight and confirms at once, with no separate confirm step.
                        RadioSelectShowDetailsItem(
                            text = venue.venueDescription(),
                            selected = venue == selectedVenueState.value,
                            onClick = {
                                selectedVenueState.value = venue
                                selectedVenueState.value?.let { onConfirmClicked(it) }
                            }
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    )
}
