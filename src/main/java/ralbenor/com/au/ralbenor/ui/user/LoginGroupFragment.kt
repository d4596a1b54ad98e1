package ralbenor.com.au.ralbenor.ui.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import javax.inject.Inject
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.databinding.FragmentLoginGroupBinding
import ralbenor.com.au.ralbenor.facade.UserFacade
import ralbenor.com.au.ralbenor.repository.ConfigRepository
import ralbenor.com.au.ralbenor.ui.home.BaseBindingFragment

/**
 * Stands in for the tickets or user tab while signed out. SignInFragment on top holds the links
 * between the sign-in, registration and reset-password tabs; the last one sends a reminder of the
 * user name.
 */
@AndroidEntryPoint(BaseBindingFragment::class)
class LoginGroupFragment : Hilt_LoginGroupFragment<FragmentLoginGroupBinding>() {

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentLoginGroupBinding =
        FragmentLoginGroupBinding::inflate

    @Inject lateinit var userFacade: UserFacade

    @Inject lateinit var configRepository: ConfigRepository

    private var disposable: Disposable? = null

    private val signInFragment
        get() = childFragmentManager.findFragmentById(R.id.login_group) as SignInFragment

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.resetSend.setOnClickListener { sendReminder() }
    }

    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }

    /** The bottom tab (tickets or user) this group stands in for names the title. */
    fun setTab(tab: Int) {
        if (!isBindingInitialized()) return
        binding.loginTitle.setText(if (tab == R.id.navigation_tickets) R.string.login_title_tickets else R.string.login_title_user)
    }

    /** After signing in or out the group starts again at the sign-in tab. */
    fun refresh() {
        if (isBindingInitialized()) showLoginTab()
    }

    fun showLoginTab() = showGroup(R.id.login_group)

    fun showRegisterTab() = showGroup(R.id.registration_group)

    fun showForgotPasswordTab() = showGroup(R.id.reset_password_group)

    private fun showGroup(id: Int) {
        signInFragment.binding.e.isVisible = id == R.id.login_group
        binding.registrationGroup.isVisible = id == R.id.registration_group
        binding.resetPasswordGroup.isVisible = id == R.id.reset_password_group
        signInFragment.updateSubmitButtonText(id)
    }

    private fun sendReminder() {
        val email = binding.resetEmail.text.toString().trim()
        binding.resetMessage.text = null
        disposable = userFacade.forgotUsername(configRepository.getConfigValue("forgotUsername"), email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { ralbenorActivity?.setLoading(true) }
            .doFinally { ralbenorActivity?.setLoading(false) }
            .subscribe({ binding.resetMessage.text = getString(R.string.reset_sent, email) }) { error ->
                ralbenorActivity?.showError(error)
            }
    }
}
