/*
 * Renders a scrollable legal-information screen for a companion card from an optional config
 * object, with a back action and tappable links. CompanionCardLegalScreen draws nothing when that
 * object is null. Otherwise it places a header and a single card view as two items of a
 * LazyColumn, inset away from the system bars. CompanionCardLegalContainerView builds the card
 * from the title, the description and each additional-info section in list order. Every link tap
 * in the card goes to the same onClickLink callback.
 */
package ralbenor.com.au.ralbenor.ui.purchase.compose.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ralbenor.com.au.ralbenor.compose.appFontFamily
import ralbenor.com.au.ralbenor.compose.CardBorderColor
import ralbenor.com.au.ralbenor.models.ConfigResponse
import ralbenor.com.au.ralbenor.ui.purchase.compose.item.LegalTextView

/**
 * Screen entry point. The back and link callbacks are only passed down; this function keeps no
 * state of its own.
 */
@Composable
internal fun CompanionCardLegalScreen(
    accessibleTicketLegalInformation: ConfigResponse.AccessibleTicketLegalInformation?,
    onClickBack: () -> Unit,
    onClickLink: (String) -> Unit,
) {
    // A null value skips the whole body, so the screen composes empty rather than showing a
    // placeholder or an error.
    accessibleTicketLegalInformation?.let { accessibleTicketLegalInfo ->
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .windowInsetsPadding(WindowInsets.systemBars),
        ) {
            Column(
                modifier = Modifier.fillMaxHeight(),
            ) {
                // The header is a list item rather than a fixed top bar, so it scrolls out of view
                // along with the card.
                LazyColumn {
                    item {
                        LegalLandingScreenHeader(onClickBack)
                    }
                    item {
                        CompanionCardLegalContainerView(
                            accessibleTicketLegalInformation = accessibleTicketLegalInfo,
                            onClickLink = onClickLink,
                        )
                    }
                }
            }
            Box(modifier = Modifier.align(Alignment.BottomCenter)) {}
        }
    }
}

/**
 * Lays out the legal card in a fixed order: title, description, then each additionalInfo entry
 * with its optional description and numbered details.
 */
@Composable
fun CompanionCardLegalContainerView(
    accessibleTicketLegalInformation: ConfigResponse.AccessibleTicketLegalInformation,
    onClickLink: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .fillMaxWidth(),
    ) {
        // Top gap between the header and the card.
        Spacer(Modifier.size(20.dp))
        OutlinedCard(
            modifier = Modifier
                .fillMaxWidth(),
            shape = RoundedCornerShape(5.dp),
            colors = CardDefaults.outlinedCardColors(
                containerColor = Color.White,
            ),
            border = BorderStroke(
                width = 1.dp,
                color = CardBorderColor,
            )
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
            ) {
                Spacer(Modifier.size(16.dp))

                // Title
                Text(
                    text = accessibleTicketLegalInformation.title,
                    color = Color.Black,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = appFontFamily,
                )

                Spacer(Modifier.size(16.dp))

                // Description
                LegalTextView(
                    text = accessibleTicketLegalInformation.description,
                    onClickLink = { key ->
                        onClickLink.invoke(key)
                    },
                    textAlign = TextAlign.Center,
                )

                // Additional Information
                accessibleTicketLegalInformation.additionalInfo.forEach { additionalInfo ->
                    Spacer(Modifier.size(16.dp))
                    Text(
                        text = additionalInfo.title,
                        color = Color.Black,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = appFontFamily,
                    )

                    // A null or empty description is skipped entirely, so it adds no 16dp top
                    // padding.
                    additionalInfo.description?.let { description ->
                        if (description.isNotEmpty()) {
                            LegalTextView(
                                modifier = Modifier.padding(top = 16.dp),
                                text = description,
                                onClickLink = { key ->
                                    onClickLink.invoke(key)
                                },
                                textAlign = TextAlign.Center,
                            )
                        }
                    }

                    // Numbering uses the index in the full list, so skipped empty entries still
                    // use up a number. For example, details ["a", "", "c"] show "1." and "3.".
                    additionalInfo.details?.forEachIndexed { index, detail ->
                        if (detail.isNotEmpty()) {
                            // The start padding indents detail rows 16dp further than the section
                            // titles.
                            Row(
                                modifier = Modifier
                                    .padding(start = 16.dp, top = 16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The label is 1-based with a trailing space, such as "1. " for
                                // index 0, and it is styled apart from the link-aware detail text.
                                Text(
                                    text = "${index + 1}. ",
                                    lineHeight = 20.sp,
                                    style = TextStyle(
                                        color = Color.Gray,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                )
                                LegalTextView(
                                    modifier = Modifier.padding(start = 2.dp),
                                    text = detail,
                                    textAlign = TextAlign.Center,
                                    onClickLink = { key ->
                                        onClickLink.invoke(key)
                                    },
                                )
                            }
                        }
                    }
                }
            }
            // This gap is inside the card after the padded column. The inner column only pads
            // horizontally, so this spacer supplies the card's bottom padding.
            Spacer(Modifier.size(16.dp))
        }
        // Leaves 100dp of empty space below the card at the end of the list.
        Spacer(Modifier.size(100.dp))
    }
}
