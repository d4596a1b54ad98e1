/*
 * Shows a full-screen dimmed overlay listing ticket actions. The overlay fades in and out with
 * `visible`, and each action slides in from the left, one after another. ManageTicketScreen builds
 * the layout and sends every click back through onButtonClick together with the current share
 * status. The share action is drawn by TicketShareButtonItem, which picks its label and icon from
 * that status. isEnabled only changes the colour passed to the buttons.
 */
package ralbenor.com.au.ralbenor.ui.tickets.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.compose.ButtonItem
import ralbenor.com.au.ralbenor.compose.ComposePlaceholderTextColor
import ralbenor.com.au.ralbenor.compose.ComposeWhite
import ralbenor.com.au.ralbenor.models.ui.TicketShareDisplayStatus
import ralbenor.com.au.ralbenor.ui.tickets.ManageTicketButtonType

@Composable
internal fun ManageTicketScreen(
    visible: Boolean,
    managedTicketButtons: List<ManageTicketButtonType>,
    ticketShareStatus: TicketShareDisplayStatus,
    isEnabled: Boolean,
    modifier: Modifier,
    onButtonClick: (ManageTicketButtonType, TicketShareDisplayStatus) -> Unit,
    onDismissClick: () -> Unit
) {
    // The per-item animations read this copy instead of `visible`. It starts false and is only set
    // true by the effect after composition, so the items first compose hidden and then play their
    // enter slide rather than appearing already shown.
    val visibleState = remember { mutableStateOf(false) }
    // Keyed on `visible`, so the effect reruns on every change and keeps the copy in step,
    // including resetting it to false on hide.
    LaunchedEffect(visible) {
        if (visible) visibleState.value = true else visibleState.value = false
    }

    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // The caller's modifier is applied to this backdrop, which is black at 80% alpha.
        Box(
            modifier
                .fillMaxHeight()
                .background(Color.Black.copy(alpha = 0.8f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { /* Swallows clicks so the UI behind the overlay can't be reached */ },
            contentAlignment = Alignment.TopCenter
        ) {
            // Takes 80% of the overlay's width and height, centred at the top.
            Column(
                Modifier
                    .fillMaxSize(0.8f)
                    .graphicsLayer { clip = false },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(30.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    // Only this icon calls onDismissClick; the backdrop ignores taps.
                    Image(
                        painter = painterResource(id = R.drawable.ic_close_24dp),
                        contentDescription = "Close Manage Ticket",
                        modifier = Modifier
                            .size(24.dp)
                            .clickable { onDismissClick() },
                        contentScale = ContentScale.FillBounds,
                        colorFilter = ColorFilter.tint(Color.White)
                    )
                }
                Spacer(modifier = Modifier.height(50.dp))
                // Each item's slide is delayed by its index times 150 ms and lasts 500 ms. For
                // example, the third item (index 2) starts at 300 ms and settles at 800 ms.
                for ((index, menuItem) in managedTicketButtons.withIndex()) {
                    // The offset lambda receives the item's full width and negates it, so each
                    // item starts one full width to its left.
                    AnimatedVisibility(
                        visible = visibleState.value,
                        enter = slideInHorizontally(
                            animationSpec = tween(
                                durationMillis = 500,
                                delayMillis = index * 150
                            )
                        ) { heightInDp -> heightInDp * -1 }
                    ) {
                        // The same colour tints both text and icon. Clicks are wired the same way
                        // whether or not isEnabled is true.
                        val textColor =
                            if (isEnabled) ComposeWhite else ComposePlaceholderTextColor
                        // Other types take their title and icon from the enum. The share type's
                        // label depends on the share status.
                        if (menuItem != ManageTicketButtonType.SHARE_TICKET) {
                            ButtonItem(
                                title = menuItem.title,
                                drawableResId = menuItem.icon,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(48.dp),
                                onClick = { onButtonClick(menuItem, ticketShareStatus) },
                                textColor = textColor,
                                iconTintColour = textColor
                            )
                        } else {
                            // This child may draw nothing, as shown below. The 16 dp spacer after
                            // it is still added, so the list keeps a gap where the button would
                            // be.
                            TicketShareButtonItem(
                                ticketShareStatus,
                                textColor
                            ) {
                                // Ignores the status the child passes back and uses the captured
                                // one. Both are the same ticketShareStatus value.
                                onButtonClick(menuItem, ticketShareStatus)
                            }
                        }
                    }

                    // Sits outside the animated block, so each gap is present from the first
                    // frame, before its item slides in.
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }
        }
    }
}

/**
 * Maps the share status to a label and icon. It emits nothing for TICKET_NOT_SHAREABLE.
 */
@Composable
fun TicketShareButtonItem(
    ticketShareStatus: TicketShareDisplayStatus,
    textColor: Color,
    onClick: (TicketShareDisplayStatus) -> Unit
) {
    if (ticketShareStatus != TicketShareDisplayStatus.TICKET_NOT_SHAREABLE) {
        val (title, icon) =
            when (ticketShareStatus) {
                // For example, HOLDER_ACCEPTED shows "Return to purchaser". Both OWNER_REQUESTED
                // and OWNER_ACCEPTED show "Cancel share" with the close icon. Every other
                // shareable status falls through to "Share ticket".
                TicketShareDisplayStatus.TICKET_SHARE_HOLDER_ACCEPTED -> "Return to purchaser" to R.drawable.ts_ic_share
                TicketShareDisplayStatus.TICKET_SHARE_OWNER_REQUESTED,
                TicketShareDisplayStatus.TICKET_SHARE_OWNER_ACCEPTED -> "Cancel share" to R.drawable.ic_close
                else -> "Share ticket" to R.drawable.ts_ic_share
            }
        // The click passes back the same status that chose the label.
        ButtonItem(
            title = title,
            drawableResId = icon,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            onClick = { onClick(ticketShareStatus) },
            textColor = textColor,
            iconTintColour = textColor
        )
    }
}
