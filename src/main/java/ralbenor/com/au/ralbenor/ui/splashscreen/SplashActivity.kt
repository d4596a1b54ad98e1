package ralbenor.com.au.ralbenor.ui.splashscreen

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.ui.home.HomeActivity
import ralbenor.com.au.ralbenor.ui.splashscreen.screen.item.SplashHeaderItem
import ralbenor.com.au.ralbenor.ui.splashscreen.viewmodel.SplashUiState
import ralbenor.com.au.ralbenor.ui.splashscreen.viewmodel.SplashViewModel

/**
 * The launcher: shows the logo while the config loads, then routes the launch link. Failing to load
 * the config keeps the splash with the error.
 */
@AndroidEntryPoint(ComponentActivity::class)
class SplashActivity : Hilt_SplashActivity() {

    private val viewModel: SplashViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val state by viewModel.uiStateFlow.collectAsState()
            Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                SplashHeaderItem(isDefaultLogo = true)
                (state as? SplashUiState.Error)?.let {
                    Text(stringResource(R.string.splash_error, it.throwable.message.orEmpty()), textAlign = TextAlign.Center)
                }
            }
        }
        lifecycleScope.launch {
            viewModel.uiStateFlow.collect { if (it == SplashUiState.ConfigSuccess) onConfigLoaded() }
        }
        viewModel.loadConfig()
    }

    private fun onConfigLoaded() {
        viewModel.onSplashFinished()
        viewModel.handleDeepLink(intent.data, ::openLink, { openHome(true) }, ::openHome)
    }

    /** The launch link and its extras go on to the home screen, which handles them. */
    private fun openHome(finishSplash: Any) {
        startActivity(Intent(this, HomeActivity::class.java).setData(intent.data).putExtras(intent))
        if (finishSplash == true) finish()
    }

    /** The FastCheck link has no screen in this version: it opens in the browser. */
    private fun openLink(url: Any) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())))
        finish()
    }
}
