/*
 * Declares the routes of the show screens and registers them on a navigation graph builder. The
 * single route maps to the details screen, which receives the shared view model and the caller's
 * callbacks.
 */
package ralbenor.com.au.ralbenor.ui.shows.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ralbenor.com.au.ralbenor.ui.shows.screen.ShowDetailsScreen
import ralbenor.com.au.ralbenor.ui.shows.viewmodel.ShowDetailsViewModel

/**
 * The route string is the key the destination is registered under.
 */
sealed class ShowsNavGraph(val route: String) {
    object ShowDetails : ShowsNavGraph("show_details")
}

/** The show screens; the details screen is the only one, so navHostController has nowhere else to go yet. */
fun NavGraphBuilder.showsNavGraph(
    navHostController: NavHostController,
    viewModel: ShowDetailsViewModel,
    onCloseClicked: () -> Unit,
    onShareClicked: (String) -> Unit,
    navigateToWebPage: (String) -> Unit
) {
    // The same view model instance passed in is used every time this destination is shown; none is
    // created per back-stack entry.
    composable(ShowsNavGraph.ShowDetails.route) {
        ShowDetailsScreen(
            viewModel = viewModel,
            onCloseClicked = onCloseClicked,
            onShareClicked = onShareClicked,
            navigateToWebPage = navigateToWebPage
        )
    }
}
