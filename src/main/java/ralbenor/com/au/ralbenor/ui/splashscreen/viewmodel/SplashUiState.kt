/*
 * The splash screen's three states: loading, config loaded, or failed with the error to show.
 */
package ralbenor.com.au.ralbenor.ui.splashscreen.viewmodel

sealed class SplashUiState {
    object Loading : SplashUiState()

    object ConfigSuccess : SplashUiState()

    class Error(val throwable: Throwable) : SplashUiState()
}
