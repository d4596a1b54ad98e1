/*
 * Draws a full-width top row holding a single back-arrow icon button that calls onClickBack when
 * tapped.
 */
package ralbenor.com.au.ralbenor.ui.purchase.compose.screen

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ralbenor.com.au.ralbenor.R

/** The legal screen's top row: the way back. */
@Composable
fun LegalLandingScreenHeader(onClickBack: () -> Unit) {
    // Only 4dp of side padding is added; the icon button sets the row's height.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
        IconButton(onClick = onClickBack) {
            // The auto-mirrored arrow flips in right-to-left layouts, and the content description
            // gives screen readers the localized back label.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.legal_back))
        }
    }
}
