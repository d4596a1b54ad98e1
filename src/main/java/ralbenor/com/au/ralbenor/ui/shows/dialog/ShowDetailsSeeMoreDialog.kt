/*
 * Shows read-only text in a full-height bottom sheet: a bold title, a semibold subtitle and a
 * justified body built from details by toAnnotatedString. Only the body sits in the LazyColumn, so
 * long details scroll beneath a fixed title and subtitle, and dismissal is passed to
 * onDismissClicked.
 */
package ralbenor.com.au.ralbenor.ui.shows.dialog

import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import ralbenor.com.au.ralbenor.compose.appFontFamily
import ralbenor.com.au.ralbenor.util.toAnnotatedString
import androidx.compose.ui.graphics.Color

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShowDetailsSeeMoreDialog(
	title: String,
	subTitle: String,
	details: String,
	onDismissClicked: () -> Unit
) {
	// Dismiss gestures only call onDismissClicked; the sheet stays on screen until the caller
	// stops composing it.
	ModalBottomSheet(
		onDismissRequest = { onDismissClicked() },
		modifier = Modifier,
		sheetState = rememberModalBottomSheetState(
			skipPartiallyExpanded = true,
		),
		content = {
			Column(
				modifier = Modifier
					.padding(16.dp)
			) {
				// Colours are fixed to black rather than taken from the theme, so all three texts
				// stay black in every theme.
				Text(
					text = title,
					modifier = Modifier.fillMaxWidth(),
					color = Color.Black,
					fontSize = 24.sp,
					fontWeight = FontWeight.Bold,
					fontFamily = appFontFamily
				)
				Spacer(Modifier.height(16.dp))
				Text(
					text = subTitle,
					modifier = Modifier.fillMaxWidth(),
					color = Color.Black,
					fontSize = 16.sp,
					fontWeight = FontWeight.SemiBold,
					fontFamily = appFontFamily
				)
				Spacer(Modifier.height(8.dp))
				// The single item gives the body its own scrolling, with the whole details text
				// laid out as one item.
				LazyColumn {
					item {
						Column {
							Text(
								text = toAnnotatedString(details),
								modifier = Modifier.fillMaxWidth(),
								color = Color.Black,
								fontSize = 16.sp,
								fontWeight = FontWeight.Normal,
								fontFamily = appFontFamily,
								textAlign = TextAlign.Justify
							)
						}
					}
				}
				// The 50 dp spacer keeps the end of the body clear of the sheet's bottom edge.
				Spacer(Modifier.height(50.dp))
			}
		}
	)
}
