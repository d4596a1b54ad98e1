/*
 * Hosts the show details screen: it reads the details URL, title and image URL from the launching
 * intent and asks the view model to load them. It then renders a Compose navigation host that
 * starts at the show details route. Close, share and web-link actions raised inside the nav graph
 * are sent back to this activity as finish, share and ACTION_VIEW calls.
 */
package ralbenor.com.au.ralbenor.ui.shows

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import dagger.hilt.android.AndroidEntryPoint
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.ui.shows.navigation.ShowsNavGraph
import ralbenor.com.au.ralbenor.ui.shows.navigation.showsNavGraph
import ralbenor.com.au.ralbenor.ui.shows.viewmodel.ShowDetailsViewModel

@AndroidEntryPoint(ComponentActivity::class)
class ShowDetailsActivityV2 : Hilt_ShowDetailsActivityV2() {
    /**
     * Created lazily on first access and scoped to this activity, so the nav graph's screens get
     * the same instance that loadShowDetails filled.
     */
    private val viewModel: ShowDetailsViewModel by viewModels()

    /**
     * Sends the URL as plain text through the system chooser, which has no title; the chooser
     * starts only when intent.resolveActivity finds a handler.
     */
    private fun share(url: String) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
        }

        val chooser = Intent.createChooser(shareIntent, null)
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(chooser)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that the window is built with it.
        setTheme(R.style.Theme_Ralbenor)
        super.onCreate(savedInstanceState)

        // Missing extras become empty strings; an empty title or image URL is passed on as is, but
        // an empty details URL stops the setup below.
        val showDetailsUrl = intent.getStringExtra("ShowDetailsUrl") ?: ""
        val showTitle = intent.getStringExtra("ShowTitle") ?: ""
        val showImageUrl = intent.getStringExtra("ShowImageUrl") ?: ""

        // With no details URL, nothing is loaded and no content is set, so the activity stays open
        // with a blank window.
        if (showDetailsUrl.isEmpty()) return

        viewModel.loadShowDetails(showDetailsUrl, showTitle, showImageUrl)

        setContent {
            Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
                Box(modifier = Modifier.fillMaxSize()) {
                    // Remembered inside the composition, so recomposition keeps the same back
                    // stack.
                    val navController = rememberNavController()

                    NavHost(
                        navController = navController,
                        startDestination = ShowsNavGraph.ShowDetails.route
                    ) {
                        showsNavGraph(
                            navHostController = navController,
                            viewModel = viewModel,
                            onCloseClicked = { finish() },
                            onShareClicked = { url -> share(url) },
                            navigateToWebPage = { url ->
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            })
                    }
                }
            }
        }
    }
}
