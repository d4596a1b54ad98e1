package ralbenor.com.au.ralbenor.dagger

import androidx.fragment.app.Fragment
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.FragmentComponent
import ralbenor.com.au.ralbenor.ui.user.RegistrationFragmentPresenter

/** The registration presenter's screen is the fragment it is injected into. */
@Module
@InstallIn(FragmentComponent::class)
object UserModule {

    @Provides
    fun registrationScreen(fragment: Fragment): RegistrationFragmentPresenter.Screen =
        fragment as RegistrationFragmentPresenter.Screen
}
