/*
 * Sign-in screen shown inside a parent LoginGroupFragment. A shared text watcher re-checks the
 * fields under binding.e after every edit and enables binding.b only when none is blank. A click
 * on binding.b validates again, clearing errors on filled fields and focusing blank ones. If all
 * fields are filled, it runs login, then the config fetch, then the customer fetch, with the
 * results on the main thread. Success logs tracking events and notifies HomeActivity, while
 * failure shows the error and marks binding.g and binding.i. Three link clicks switch the parent's
 * tabs, and onDestroyView disposes any pending request.
 */
package ralbenor.com.au.ralbenor.ui.user

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.textfield.TextInputLayout
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import org.reactivestreams.Subscription
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.databinding.FragmentSigninBinding
import ralbenor.com.au.ralbenor.facade.UserFacade
import ralbenor.com.au.ralbenor.models.UserDetailsModel
import ralbenor.com.au.ralbenor.repository.ConfigRepository
import ralbenor.com.au.ralbenor.tracking.firebase.Firebase
import ralbenor.com.au.ralbenor.ui.home.BaseBindingFragment
import ralbenor.com.au.ralbenor.ui.home.HomeActivity
import ralbenor.com.au.ralbenor.util.children
import ralbenor.com.au.ralbenor.util.hash
import ralbenor.com.au.ralbenor.util.TextWatcherAdapter

@AndroidEntryPoint(BaseBindingFragment::class)
class SignInFragment : Hilt_SignInFragment<FragmentSigninBinding>() {

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentSigninBinding =
        FragmentSigninBinding::inflate

    @Inject lateinit var userFacade: UserFacade

    @Inject lateinit var configRepository: ConfigRepository

    @Inject lateinit var sharedPreferences: SharedPreferences
    /**
     * Set in onViewCreated from parentFragment; the cast throws if the parent is not a
     * LoginGroupFragment, and the tab methods fail if called before it is set.
     */
    private lateinit var loginGroupFragment: LoginGroupFragment
    /**
     * Passed to updateSubmitButtonText when the preference below exists, and matched there to pick
     * the ticket-sharing text.
     */
    private val menuItemId = 98765

    private var disposable: Disposable? = null

    /**
     * One watcher instance is added to every edit text, so an edit in any field re-checks all of
     * them.
     */
    private val textWatcher = object : TextWatcherAdapter {
        override fun afterTextChanged(editable: Editable?) {
            ralbenorActivity?.clearErrors()
            // Soft validation: true only when every field under binding.e is non-blank.
            binding.b.isEnabled = validateInputs(false)
            super.afterTextChanged(editable)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loginGroupFragment = parentFragment as LoginGroupFragment

        binding.e.children.filterIsInstance<TextInputLayout>()
            .mapNotNull { inputLayout -> inputLayout.editText }
            .forEach { inputEditText -> inputEditText.addTextChangedListener(textWatcher) }

        binding.e.children.filterIsInstance<TextInputLayout>().forEach { inputLayout ->
            inputLayout.isHintEnabled = false
            inputLayout.isErrorEnabled = true
        }

        binding.b.setOnClickListener(::onSignInClick)

        binding.j.setOnClickListener(::onLoginLinkClick)

        binding.k.setOnClickListener(::onRegisterLinkClick)

        binding.l.setOnClickListener(::onForgotPasswordLinkClick)

        // Only whether the value exists is checked; the string itself is not read.
        sharedPreferences.getString("ticket_sharing_acceptance_url", null)?.let {
            updateSubmitButtonText(menuItemId)
        }
    }

    override fun onDestroyView() {
        // Disposing stops a pending sign-in from delivering results after the view is destroyed.
        disposable?.dispose()
        super.onDestroyView()
    }

    private fun onSignInClick(view: View) {
        submitSignIn(view)
    }

    private fun onLoginLinkClick(view: View) {
        openLoginTab(view)
    }

    private fun onRegisterLinkClick(view: View) {
        openRegisterTab(view)
    }

    private fun onForgotPasswordLinkClick(view: View) {
        openForgotPasswordTab(view)
    }

    private fun submitSignIn(view: View) {
        // A request is sent only when every field is non-blank.
        if (!validateInputs(true)) return
        // Both inputs are trimmed, so " user " is sent as "user". Each step starts from the
        // previous step's emission.
        disposable = userFacade.login(binding.f.text.toString().trim(),
            binding.h.text.toString().trim())
            .flatMap { userFacade.getConfigFlowable() }
            .flatMap { userFacade.fetchCustomer() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(::onSignInStarted)
            .debounce(100, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribe(::onSignInSuccess) { throwable ->
                onSignInError(throwable)
            }
    }

    private fun onSignInSuccess(userDetailsModel: UserDetailsModel) {
        ralbenorActivity?.setLoading(false)
        Firebase.setUserId(userDetailsModel.customerId.toString().hash())
        Firebase.logEvent("login")
        // Outside HomeActivity, success only ends loading and logs tracking.
        if (activity is HomeActivity) {
            (activity as HomeActivity?)?.onUserLoggedIn()
        }
    }

    private fun onSignInError(error: Throwable) {
        ralbenorActivity?.showError(error, true)
        ralbenorActivity?.setLoading(false)
        // A single-space error puts both layouts into their error state; the readable message
        // comes from showError above.
        binding.g.error = " "
        binding.i.error = " "
    }

    private fun onSignInStarted(subscription: Subscription) {
        hideKeyboard()
        ralbenorActivity?.setLoading(true)
    }

    /**
     * Requirements: enable button
     */
    fun validateInputs(hardValidation: Boolean): Boolean {
        // Hard mode changes no icons and leaves errors on blank fields as they are. It requests
        // focus for each blank field in turn, so focus ends on the last one. Soft mode adds the
        // check icon and clears the error on filled fields, and removes the icon on blank ones.
        var isValid = true

        binding.e.children.filterIsInstance<TextInputLayout>().forEach { inputLayout ->
            val value = inputLayout.editText?.text.toString()
            val isEmpty = value.isBlank()
            val fieldValid = !isEmpty

            if (hardValidation) {
                if (isEmpty) {
                    inputLayout.requestFocus()
                    isValid = false
                } else {
                    inputLayout.error = null
                }
            } else {
                //only update as invalid, to enable button
                if (isValid) {
                    isValid = fieldValid
                }
                if (!isEmpty) {
                    inputLayout.editText?.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        ResourcesCompat.getDrawable(inputLayout.resources,
                            R.drawable.ic_checkbox_checked,
                            inputLayout.context.theme), null)
                    inputLayout.error = null
                } else {
                    inputLayout.editText?.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                }
            }
        }

        return isValid
    }

    fun updateSubmitButtonText(activeMenuItemId: Int) {
        // Sets the text of binding.d from the active id: the registration and reset-password
        // groups and menuItemId each have their own string, and any other id gets the sign-in
        // text.
        if (activeMenuItemId == R.id.registration_group) {
            binding.d.setText(getString(R.string.signIn_joinNowButton))
        } else if (activeMenuItemId == R.id.reset_password_group) {
            binding.d.setText(getString(R.string.signIn_resetPasswordButton))
        } else if (activeMenuItemId == menuItemId) {
            binding.d.setText(getString(R.string.signIn_submitTicketSharing))
        } else {
            binding.d.setText(getString(R.string.signIn_signInButton))
        }
    }

    private fun openLoginTab(view: View) {
        // Tab switching is left to the parent fragment.
        loginGroupFragment.showLoginTab()
    }

    private fun openRegisterTab(view: View) {
        loginGroupFragment.showRegisterTab()
    }

    private fun openForgotPasswordTab(view: View) {
        loginGroupFragment.showForgotPasswordTab()
    }

    private fun hideKeyboard() {
        val inputManager =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // If the view is already gone, the window token is null.
        inputManager.hideSoftInputFromWindow(view?.windowToken, 0)
    }
}
