/*
 * Draws the launcher foreground drawable centred in a full-width, 100 dp tall box, inside a column
 * padded away from the safe-drawing window insets. The single flag chooses between the drawable's
 * own colours and a white tint. Both branches use the same drawable and content description, so
 * only the colour changes.
 */
package ralbenor.com.au.ralbenor.ui.splashscreen.screen.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ralbenor.com.au.ralbenor.R

/**
 * Splash screen header showing the app logo.
 *
 * @param isDefaultLogo When true, the logo is shown as is; otherwise it is tinted white.
 */

@Composable
fun SplashHeaderItem(
    isDefaultLogo: Boolean
) {
    // The safe-drawing inset padding moves the content out of areas covered by system bars or
    // display cutouts.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The fixed 100 dp height reserves the logo area, and the image is centred in it both
        // ways.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp),
            contentAlignment = Alignment.Center
        ) {
            if (isDefaultLogo) {
                Image(
                    painter = painterResource(id = R.drawable.ic_launcher_foreground),
                    contentDescription = "App Logo"
                )
            } else {
                // ColorFilter.tint blends with SrcIn by default, so each visible pixel turns white
                // while its alpha is kept, giving a white silhouette of the logo.
                Image(
                    painter = painterResource(id = R.drawable.ic_launcher_foreground),
                    colorFilter = ColorFilter.tint(Color.White),
                    contentDescription = "App Logo"
                )
            }
        }
    }
}
