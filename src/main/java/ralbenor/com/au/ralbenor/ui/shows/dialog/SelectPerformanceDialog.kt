/*
 * Shows a fully expanded bottom sheet that lists a venue's performances as radio rows. The
 * selection is kept in local state, seeded from the performance passed in. Tapping a row selects
 * it and reports it at once through onConfirmClicked. Dismissing the sheet reports through
 * onDismissClicked. Each row's label is either the performance's own whenField text or its
 * formatted start timestamp.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.compose.TextColor
import ralbenor.com.au.ralbenor.compose.getMulishBoldFontFamily
import ralbenor.com.au.ralbenor.models.ShowDetails
import ralbenor.com.au.ralbenor.ui.shows.item.RadioSelectShowDetailsItem
import ralbenor.com.au.ralbenor.util.DateTimeUtils

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SelectPerformanceDialog(
    venue: ShowDetails.Data.Venue?,
    performance: ShowDetails.Data.Venue.Performance?,
    onConfirmClicked: (ShowDetails.Data.Venue.Performance) -> Unit,
    onDismissClicked: () -> Unit,
) {
    // remember has no key, so a new performance argument does not reset the selection while the
    // sheet stays composed.
    var selectedPerformance by remember { mutableStateOf(performance) }
    // skipPartiallyExpanded opens the sheet straight to full height, with no half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        modifier = Modifier,
        onDismissRequest = { onDismissClicked() },
        sheetState = sheetState
    ) {
        Text(
            text = stringResource(R.string.performances_title),
            color = TextColor,
            fontSize = 24.sp,
            fontFamily = getMulishBoldFontFamily(),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        )
        LazyColumn {
            // A null venue adds no rows, so only the title and spacer appear; otherwise one item
            // is added for each performance, in sortedPerformances order.
            venue?.sortedPerformances()?.forEach { performance ->
                item {
                    // Only a use_when_dates of "True" in any case, e.g. "TRUE", uses whenField;
                    // null, "false" or any other value falls back to the formatted startTimestamp.
                    val text = if (performance.use_when_dates?.equals("True", ignoreCase = true) == true) {
                        performance.whenField
                    } else {
                        DateTimeUtils.getDeliveryDate(performance.startTimestamp)
                    }
                    // The radio shows as checked when this performance equals the current
                    // selection under ==.
                    RadioSelectShowDetailsItem(
                        text = text,
                        performance == selectedPerformance,
                        onClick = {
                            selectedPerformance = performance

                            selectedPerformance?.let {
                                // There is no separate confirm step, so each tap reports the
                                // performance straight away; the let only unwraps the nullable
                                // state, which was just set to a non-null value.
                                onConfirmClicked.invoke(it)
                            }
                        }
                    )
                }
            }
        }
        // Leaves space below the last row inside the sheet.
        Spacer(modifier = Modifier.height(16.dp))
    }
}
