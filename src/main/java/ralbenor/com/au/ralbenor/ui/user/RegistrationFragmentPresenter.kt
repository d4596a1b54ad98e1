/*
 * Drives a registration form through the Screen interface and sends the sign-up request.
 * validateForm checks each text field with validateLayout and each checkbox with isChecked.
 * validateLayout matches a field's text in full against a regex that ConfigRepository returns for
 * the edit text's tag. The confirm-email and confirm-password fields must also equal Screen.email
 * and Screen.password. submitRegistration registers, logs in and then fetches the customer,
 * running the work on the io scheduler and delivering results on the main thread. The subscription
 * is kept in disposable so that cancelRequest can stop it.
 */
package ralbenor.com.au.ralbenor.ui.user

import androidx.core.content.res.ResourcesCompat
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.regex.Pattern
import javax.inject.Inject
import org.reactivestreams.Publisher
import org.reactivestreams.Subscription
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.facade.UserFacade
import ralbenor.com.au.ralbenor.models.UserDetailsModel
import ralbenor.com.au.ralbenor.models.UserTokenModel
import ralbenor.com.au.ralbenor.persistence.UserDetailsPersistence
import ralbenor.com.au.ralbenor.repository.ConfigRepository
import ralbenor.com.au.ralbenor.tracking.firebase.Firebase
import ralbenor.com.au.ralbenor.ui.widgets.RalbenorCheckBox
import ralbenor.com.au.ralbenor.util.hash

class RegistrationFragmentPresenter @Inject constructor(
    private val userFacade: UserFacade,
    private val userDetailsPersistence: UserDetailsPersistence,
    private val configRepository: ConfigRepository,
    private val screen: Screen
) {
    /**
     * Holds only the latest submitRegistration subscription; a new submit overwrites it, so
     * cancelRequest disposes only that one.
     */
    private var disposable: Disposable? = null

    /**
     * The view side: the presenter reads form values and widgets from it and reports button state,
     * errors and completion back to it.
     */
    interface Screen {
        fun populateForm(userDetails: UserDetailsModel)
        fun showError(error: Throwable)
        fun onRegistrationComplete()
        fun setButtonState(state: RegistrationFragment.ButtonState)
        val userDetails: UserDetailsModel
        val email: String
        val password: String
        val inputLayouts: List<TextInputLayout>
        val checkBoxes: List<RalbenorCheckBox>
    }

    /**
     * In hard mode every layout gets its error set or cleared and every unchecked box is marked,
     * so all problems show at once; soft mode only computes the result. Example: layouts [invalid,
     * valid] in hard mode set the first error, clear the second and return false.
     */
    fun validateForm(hardValidation: Boolean, shouldSetErrors: Boolean): Boolean {
        var isValid = true
        screen.inputLayouts.forEach { inputLayout ->
            val (valid, regex) = validateLayout(inputLayout, shouldSetErrors)
            if (hardValidation) {
                if (!valid) {
                    inputLayout.error = regex
                    isValid = false
                } else {
                    inputLayout.error = null
                }
            } else {
                //only update as invalid, to enable button
                if (isValid) {
                    // Once false, isValid stays false, but validateLayout above still runs for
                    // later fields, so their icons keep updating.
                    isValid = valid
                }
            }
        }

        screen.checkBoxes.forEach { checkBox ->
            if (hardValidation) {
                if (!checkBox.isChecked) {
                    checkBox.setError("")
                    isValid = false
                } else {
                    checkBox.setError(null)
                }
            } else {
                //only update as invalid, to enable button
                if (isValid) {
                    isValid = checkBox.isChecked
                }
                // Soft mode clears errors on checked boxes; an unchecked box keeps any error set
                // earlier.
                if(checkBox.isChecked) {
                    checkBox.setError(null)
                }
            }
        }

        return isValid
    }

    fun submitRegistration() {
        // Shows loading before the request is built; showLoading sets the same state again when
        // the chain is subscribed.
        screen.setButtonState(RegistrationFragment.ButtonState.loading)
        val customerDetails = screen.userDetails
        // Login starts only after registration completes, using the same user name and password;
        // password must be non-null or !! throws. The login result is then replaced by the fetched
        // customer details.
        disposable = userFacade
            .registerCustomer(customerDetails)
            .andThen(userFacade.login(customerDetails.userName, customerDetails.password!!))
            .flatMap { loadSession(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading(it) }
            .subscribe({
                onSignUpSuccess(it)
            }, {
                onSignUpFailure(it)
            })
    }

    fun prefillForm() {
        // With no stored details the form is left untouched.
        userDetailsPersistence.getUserDetails()?.apply {
            screen.populateForm(this)
        }
    }

    fun cancelRequest() {
        disposable?.dispose()
    }

    private fun onSignUpSuccess(userDetailsModel: UserDetailsModel) {
        // Only a hash of the customer id string is sent as the user id.
        Firebase.setUserId(userDetailsModel.customerId.toString().hash())
        Firebase.logEvent("sign_up")
        // The button is re-enabled before the screen is told registration completed.
        screen.setButtonState(RegistrationFragment.ButtonState.enabled)
        screen.onRegistrationComplete()
    }

    /**
     * Loads the customer details after logging in
     */
    private fun loadSession(userTokenModel: UserTokenModel): Publisher<UserDetailsModel> =
        userFacade.fetchCustomer()

    private fun showLoading(subscription: Subscription) {
        screen.setButtonState(RegistrationFragment.ButtonState.loading)
    }

    private fun onSignUpFailure(error: Throwable) {
        onRegistrationError(error)
    }

    /**
     * Failures restore the button and show the error, so the user can submit again.
     */
    private fun onRegistrationError(error: Throwable) {
        screen.setButtonState(RegistrationFragment.ButtonState.enabled)
        screen.showError(error)
    }

    /**
     * Returns (valid, message), where the message is always the layout's tag, even when the field
     * is valid. A valid field has its error cleared and gets a check icon at the end. An invalid
     * one loses the icon and gets the message only when shouldSetErrors is true.
     */
    fun validateLayout(inputLayout: TextInputLayout, shouldSetErrors: Boolean): Pair<Boolean, String> {
        // If editText is null, toString on the null text gives "null", and that string is what
        // gets validated.
        val input = inputLayout.editText?.text.toString()

        val regex =
            configRepository.getConfigValue(inputLayout.editText?.tag as String)
        // Chooses a second check by edit text id: the confirm fields must equal the screen's email
        // or password, and all other fields pass it.
        val validateResult: ((id: Int?) -> ((String) -> Boolean)) =
            { id ->
                when (id) {
                    R.id.registration_confirm_email_input -> {
                        { screen.email == it }
                    }
                    R.id.registration_confirm_password_input -> {
                        { screen.password == it }
                    }
                    else -> {
                        { true }
                    }
                }
            }

        val validateAgainst: (String) -> Boolean = validateResult(inputLayout.editText?.id)
        val validationResultPair = validateInput(regex,
            validateAgainst,
            inputLayout,
            input)
        if (validationResultPair.first) {
            //resetting error after it has been displayed if it was wrong
            inputLayout.error = null
            inputLayout.editText?.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                ResourcesCompat.getDrawable(inputLayout.resources,
                    R.drawable.ic_checkbox_checked,
                    inputLayout.context.theme), null)
        } else {
            if (shouldSetErrors) {
                inputLayout.error = validationResultPair.second
            }
            inputLayout.editText?.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        }
        return validationResultPair
    }

    private fun validateInput(
        pattern: String,
        comparator: (String) -> Boolean,
        inputLayout: TextInputLayout,
        input: String,
    ): Pair<Boolean, String> {
        // matches() needs the whole input to match: with pattern [0-9]+, "123" passes and "12a"
        // fails. An invalid pattern throws PatternSyntaxException.
        val matcher = Pattern.compile(pattern).matcher(input)
        val isValid = matcher.matches() && comparator.invoke(input)
        val error = inputLayout.tag as String
        return Pair(isValid, error)
    }
}
