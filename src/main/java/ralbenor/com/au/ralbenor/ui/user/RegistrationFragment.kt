/*
 * A registration form that leaves every check to the injected presenter and acts as that
 * presenter's Screen. It hands over the six input layouts, the two check boxes and the entered
 * values. The presenter calls back to fill the form, report errors, set the button and signal
 * completion. Each text change or box toggle reruns the form check quietly to switch the button,
 * and submit checks again with both flags true before registering. onDestroyView cancels any
 * pending request before the binding goes away.
 */
package ralbenor.com.au.ralbenor.ui.user

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.google.android.material.textfield.TextInputLayout
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ralbenor.com.au.ralbenor.databinding.FragmentRegistrationBinding
import ralbenor.com.au.ralbenor.models.UserDetailsModel
import ralbenor.com.au.ralbenor.ui.home.BaseBindingFragment
import ralbenor.com.au.ralbenor.ui.home.HomeActivity
import ralbenor.com.au.ralbenor.ui.widgets.RalbenorCheckBox
import ralbenor.com.au.ralbenor.util.TextWatcherAdapter

/**
 * The login group's registration tab. The submit button is on only while every field fits its
 * pattern and every box is checked; a field shows its error when it loses focus.
 */
@AndroidEntryPoint(BaseBindingFragment::class)
class RegistrationFragment : Hilt_RegistrationFragment<FragmentRegistrationBinding>(),
    RegistrationFragmentPresenter.Screen {

    /**
     * setButtonState maps these onto two views: loading disables the button and shows progress,
     * disabled only disables, and enabled turns the button on with no progress.
     */
    enum class ButtonState { loading, enabled, disabled }

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentRegistrationBinding =
        FragmentRegistrationBinding::inflate

    @Inject lateinit var presenter: RegistrationFragmentPresenter

    /**
     * A single watcher serves every field, and any edit reruns the whole-form check.
     */
    private val textWatcher = object : TextWatcherAdapter {
        override fun afterTextChanged(editable: Editable?) = updateButton()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        inputLayouts.forEach { inputLayout ->
            inputLayout.editText?.addTextChangedListener(textWatcher)
            // The check with true runs only on blur, so a field's error appears after the user
            // leaves it rather than on every keystroke.
            inputLayout.editText?.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) presenter.validateLayout(inputLayout, true)
            }
        }
        // A box alone can flip the button, so toggling one reruns the same check as a text edit.
        checkBoxes.forEach { it.setOnCheckedChangeListener { _, _ -> updateButton() } }
        binding.registrationSubmit.setOnClickListener {
            // The form is checked again here instead of trusting the button state, and
            // submitRegistration runs only when that check passes.
            if (presenter.validateForm(true, true)) presenter.submitRegistration()
        }
        // This runs after the listeners are attached, so text set through populateForm reaches the
        // watcher and updates the button.
        presenter.prefillForm()
    }

    override fun onDestroyView() {
        // Cancelling before super stops the request while the binding still exists.
        presenter.cancelRequest()
        super.onDestroyView()
    }

    /**
     * With both flags false the check only drives the enabled state.
     */
    private fun updateButton() =
        setButtonState(if (presenter.validateForm(false, false)) ButtonState.enabled else ButtonState.disabled)

    /**
     * The password and confirmation fields are left empty, and only the names and the e-mail are
     * filled.
     */
    override fun populateForm(userDetails: UserDetailsModel) {
        binding.registrationFirstNameInput.setText(userDetails.firstName)
        binding.registrationLastNameInput.setText(userDetails.lastName)
        binding.registrationEmailInput.setText(userDetails.emailAddress)
    }

    override fun showError(error: Throwable) {
        ralbenorActivity?.showError(error)
    }

    /**
     * When the host is not a HomeActivity, completion has no effect here.
     */
    override fun onRegistrationComplete() {
        (activity as? HomeActivity)?.onUserLoggedIn()
    }

    override fun setButtonState(state: ButtonState) {
        // Loading also disables the button, so a second submit cannot start while a request is
        // out.
        binding.registrationSubmit.isEnabled = state == ButtonState.enabled
        binding.registrationProgress.isVisible = state == ButtonState.loading
    }

    /**
     * The e-mail doubles as the user name. The names are trimmed, but the e-mail and password are
     * passed as typed.
     */
    override val userDetails: UserDetailsModel
        get() = UserDetailsModel(
            userName = email,
            password = password,
            firstName = binding.registrationFirstNameInput.text.toString().trim(),
            lastName = binding.registrationLastNameInput.text.toString().trim(),
            emailAddress = email
        )

    /**
     * The e-mail is not trimmed, so surrounding spaces reach the presenter's checks and
     * userDetails.
     */
    override val email: String
        get() = binding.registrationEmailInput.text.toString()

    override val password: String
        get() = binding.registrationPasswordInput.text.toString()

    /**
     * The list is rebuilt from the current binding on each call, so it always refers to the live
     * views. The confirmation fields are validated, but their values never appear in userDetails.
     */
    override val inputLayouts: List<TextInputLayout>
        get() = with(binding) {
            listOf(registrationFirstName, registrationLastName, registrationEmail, registrationConfirmEmail,
                registrationPassword, registrationConfirmPassword)
        }

    override val checkBoxes: List<RalbenorCheckBox>
        get() = listOf(binding.registrationTerms, binding.registrationPrivacy)
}
