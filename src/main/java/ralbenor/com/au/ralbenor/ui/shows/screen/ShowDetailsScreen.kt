/*
 * Lays out the show details screen from a ShowDetailsViewModel: a close and share bar, the show
 * image, and the title. Below them, depending on load state, comes a loading or error message, or
 * else the venue and performance selectors, a shortened description and a buy button. Three local
 * flags open the venue, performance and see-more bottom sheets. Confirming a choice goes back to
 * the view model, whose Compose state then recomposes the screen with the new selection.
 */
package ralbenor.com.au.ralbenor.ui.shows.screen

import android.widget.ImageView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.compose.TextColor
import ralbenor.com.au.ralbenor.compose.appFontFamily
import ralbenor.com.au.ralbenor.compose.onSurfaceLightEmphasisMedium
import ralbenor.com.au.ralbenor.core.viewmodels.ErrorResource
import ralbenor.com.au.ralbenor.core.viewmodels.LoadingResource
import ralbenor.com.au.ralbenor.core.viewmodels.SuccessResource
import ralbenor.com.au.ralbenor.models.ShowDetails
import ralbenor.com.au.ralbenor.ui.shows.dialog.SelectPerformanceDialog
import ralbenor.com.au.ralbenor.ui.shows.dialog.SelectVenueDialog
import ralbenor.com.au.ralbenor.ui.shows.dialog.ShowDetailsSeeMoreDialog
import ralbenor.com.au.ralbenor.ui.shows.viewmodel.ShowDetailsViewModel
import ralbenor.com.au.ralbenor.util.DateTimeUtils
import ralbenor.com.au.ralbenor.util.loadImage
import ralbenor.com.au.ralbenor.util.toAnnotatedString

/**
 * Reads the view model's Compose state directly, so a change to showDetails or to either selection
 * recomposes this function.
 */
@Composable
fun ShowDetailsScreen(
    viewModel: ShowDetailsViewModel,
    onCloseClicked: () -> Unit,
    onShareClicked: (String) -> Unit,
    navigateToWebPage: (String) -> Unit
) {
    // The sheet flags live in remember. They survive recomposition but reset when the screen
    // leaves composition or is recreated, and the view model holds none of them.
    var showVenues by remember { mutableStateOf(false) }
    var showPerformances by remember { mutableStateOf(false) }
    var showSeeMore by remember { mutableStateOf(false) }
    val state = viewModel.showDetails
    // details is null while loading or after an error.
    val details = (state as? SuccessResource)?.data
    // Until the details arrive, or when their title is null, the title given to loadShowDetails is
    // shown.
    val title = details?.title ?: viewModel.title
    val venue = viewModel.selectedVenue
    val performance = viewModel.selectedPerformance

    // The whole screen scrolls as one column.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onCloseClicked) { Text(stringResource(R.string.show_details_close)) }
            // Shares the url the view model was loaded with.
            TextButton(onClick = { onShareClicked(viewModel.url) }) { Text(stringResource(R.string.show_details_share)) }
        }
        // The show's image through the app's image helper, its placeholder until it arrives.
        AndroidView(
            factory = { ImageView(it).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
            update = { it.loadImage(viewModel.imageUrl) },
            modifier = Modifier.fillMaxWidth().height(200.dp)
        )
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = title, color = TextColor, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = appFontFamily)
            Spacer(Modifier.height(16.dp))
            when (state) {
                is LoadingResource -> InfoText(stringResource(R.string.show_details_loading))
                is ErrorResource -> InfoText(stringResource(R.string.show_details_error))
                is SuccessResource -> {
                    // A null venue or performance shows an empty value line, but the row stays
                    // tappable.
                    SelectorRow(stringResource(R.string.show_details_venue), venue?.venueDescription()) { showVenues = true }
                    // performanceText keeps this line the same as the performance sheet's wording.
                    SelectorRow(stringResource(R.string.show_details_performance), performance?.let { performanceText(it) }) {
                        showPerformances = true
                    }
                    Spacer(Modifier.height(16.dp))
                    // Cut to four lines with an ellipsis; the see-more sheet shows the full text.
                    Text(
                        text = toAnnotatedString(state.data.description.orEmpty()),
                        color = TextColor,
                        fontFamily = appFontFamily,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis
                    )
                    // This button shows whenever details have loaded, whatever the description's
                    // length.
                    TextButton(onClick = { showSeeMore = true }) { Text(stringResource(R.string.show_details_see_more)) }
                    // The button is disabled, and its click does nothing, when no performance is
                    // selected or the selected one has no buyUrl. Otherwise that URL goes to
                    // navigateToWebPage.
                    Button(
                        onClick = { performance?.buyUrl?.let(navigateToWebPage) },
                        enabled = performance?.buyUrl != null,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(stringResource(R.string.show_details_buy)) }
                }
            }
        }
    }

    // The sheet also needs details. If the state leaves success while the flag is set, the sheet
    // disappears and comes back once details return.
    if (showVenues && details != null) {
        // Confirming stores the venue in the view model, which also resets the performance to that
        // venue's earliest one, and then closes the sheet.
        SelectVenueDialog(
            venues = details.venues,
            venue = venue,
            onConfirmClicked = {
                viewModel.selectVenue(it)
                showVenues = false
            },
            onDismissClicked = { showVenues = false }
        )
    }
    // Unlike the other two sheets, this one does not check details. It receives the selected
    // venue, which may be null.
    if (showPerformances) {
        SelectPerformanceDialog(
            venue = venue,
            performance = performance,
            onConfirmClicked = {
                viewModel.selectPerformance(it)
                showPerformances = false
            },
            onDismissClicked = { showPerformances = false }
        )
    }
    if (showSeeMore && details != null) {
        // The subtitle is the selected venue's description, or empty when no venue is selected.
        ShowDetailsSeeMoreDialog(
            title = title,
            subTitle = venue?.venueDescription().orEmpty(),
            details = details.description.orEmpty(),
            onDismissClicked = { showSeeMore = false }
        )
    }
}

/** The same text the performance sheet shows for a performance. */
private fun performanceText(performance: ShowDetails.Data.Venue.Performance): String? =
    if (performance.use_when_dates?.equals("True", ignoreCase = true) == true) {
        // A use_when_dates of "True", in any letter case, picks the free-text whenField. Null or
        // any other value formats startTimestamp instead.
        performance.whenField
    } else {
        DateTimeUtils.getDeliveryDate(performance.startTimestamp)
    }

@Composable
private fun InfoText(text: String) {
    // The medium-emphasis colour sets the loading and error messages apart from content.
    Text(text = text, color = onSurfaceLightEmphasisMedium, fontFamily = appFontFamily)
}

@Composable
private fun SelectorRow(label: String, value: String?, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is part of the tap target.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp)) {
        Text(text = label, color = onSurfaceLightEmphasisMedium, fontSize = 12.sp, fontFamily = appFontFamily)
        Text(text = value.orEmpty(), color = TextColor, fontSize = 16.sp, fontFamily = appFontFamily)
    }
}
