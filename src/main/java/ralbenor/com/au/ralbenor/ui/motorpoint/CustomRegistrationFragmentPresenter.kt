/*
 * Runs a registration form through the Screen callbacks. It loads a country and region list on an
 * io thread and shows it on the main thread, then prefills any stored user details whether or not
 * the load succeeded. It validates each input layout and checkbox on its own, or all of them
 * together. Submission registers the customer, logs in, fetches the customer and then makes one
 * more call, with the button state switched before and after. Both loadDetails and
 * submitRegistration store their Disposable in the one shared field, so dispose cancels only the
 * latest of the two.
 */
package ralbenor.com.au.ralbenor.ui.motorpoint

import android.util.Log
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Subscription
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.facade.UserFacade
import ralbenor.com.au.ralbenor.models.UserDetailsModel
import ralbenor.com.au.ralbenor.persistence.UserDetailsPersistence
import ralbenor.com.au.ralbenor.repository.ConfigRepository
import ralbenor.com.au.ralbenor.ui.user.RegistrationFragment
import ralbenor.com.au.ralbenor.ui.widgets.RalbenorCheckBox
import androidx.core.content.res.ResourcesCompat
import java.util.regex.Pattern

@Suppress("UNCHECKED_CAST")
class CustomRegistrationFragmentPresenter(
    private val userFacade: UserFacade,
    private val userDetailsPersistence: UserDetailsPersistence,
    private val configRepository: ConfigRepository,
    private val screen: Screen
) {

    /**
     * Holds whichever request started last; each new load or submit overwrites it without
     * disposing the previous one.
     */
    private var subscription: Disposable? = null

    /**
     * Implemented by the view; the presenter reads form state and pushes results only through
     * these methods.
     */
    interface Screen {

        fun setButtonState(state: RegistrationFragment.ButtonState)
        fun showLoading(show: Boolean)
        fun showError(error: Throwable)
        fun showItems(regions: List<*>)
        fun showUserDetails(userDetails: UserDetailsModel)
        fun getUserDetails(): UserDetailsModel
        fun getInputLayouts(): List<TextInputLayout>
        fun getCheckBoxes(): List<RalbenorCheckBox>
        /**
         * Compared with the text of the email field during validation.
         */
        fun getPrimaryValue(): String
        /**
         * Compared with the text of the confirm-email field during validation.
         */
        fun getSecondaryValue(): String
        fun navigateNext()
    }

    fun loadDetails() {
        subscription = userFacade.getCountriesAndRegions()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onLoadStart(it) }
            .subscribe({ onLoadSuccess(it) }, { onLoadError(it) })
    }

    fun dispose() {
        subscription?.dispose()
    }

    /**
     * Returns whether the field is valid and its tag as the error message, and updates the field's
     * error text and valid icon to match. The error text is set only when errorRequired is true,
     * but the icon is always updated.
     */
    fun validateLayout(view: TextInputLayout, errorRequired: Boolean): Pair<Boolean, String> {
        // The country field needs only to be non-empty and returns early; every other field goes
        // through the configured pattern.
        when (view.editText?.id) {
            R.id.country_editText -> {
                if (view.editText?.text.isNullOrEmpty()) {
                    if (errorRequired) {
                        view.error = view.tag.toString()
                    }
                    view.editText?.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)

                    return Pair(false, view.tag as String)
                } else {
                    view.error = null
                    view.editText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            null,
                            null,
                            ResourcesCompat.getDrawable(view.resources, R.drawable.ic_valid, view.context.theme),
                            null
                    )
                    return Pair(true, view.tag as String)
                }
            }
        }
        val text = view.editText?.text.toString()
        // The pattern is looked up by the edit text's tag, while the message comes from the
        // layout's tag, so both tags must be Strings.
        val pattern = configRepository.getValidationPattern(view.editText?.tag as String)
        val valid = checkFieldValue(view, text, pattern) {
            when (view.editText?.id) {
                R.id.email_editText -> it == screen.getPrimaryValue()
                R.id.confirmEmail_editText -> it == screen.getSecondaryValue()
                else -> true
            }
        }

        if (valid.first) {
            view.error = null
            view.editText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null,
                    null,
                    ResourcesCompat.getDrawable(view.resources, R.drawable.ic_valid, view.context.theme),
                    null
            )
        } else {
            if (errorRequired) {
                view.error = valid.second
            }
            view.editText?.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        }
        return valid
    }

    /**
     * The listed pick-list fields pass on any non-empty text. Every other field must match the
     * whole pattern and then pass onValueUpdate; because of the && operator, the callback runs
     * only after the pattern matches.
     */
    private fun checkFieldValue(
        view: TextInputLayout,
        text: String,
        pattern: String,
        onValueUpdate: (String) -> Boolean
    ): Pair<Boolean, String> {
        val isValid: Boolean =
            when (view.editText?.id) {
                R.id.livingCountry_editText,
                R.id.nationality_editText,
                R.id.phoneCode_editText,
                R.id.title_editText,
                R.id.postcode_editText -> text.isNotEmpty()
                else -> Pattern.compile(pattern).matcher(text).matches() && onValueUpdate(text)
            }

        return Pair(isValid, view.tag as String)
    }

    /**
     * Every field and checkbox is checked, even after one fails. With validationMode true, each
     * error is set or cleared. With it false, the results are only combined, for example valid,
     * valid and an unchecked box give false while that box's error stays as it was.
     */
    fun validateAll(validationMode: Boolean, errorRequired: Boolean): Boolean {

        var isValid = true
        screen.getInputLayouts()
            .forEach {
                val validResult = validateLayout(it, errorRequired)
                if (validationMode) {
                    if (!validResult.first) {
                        isValid = false
                        it.error = validResult.second
                    } else
                        it.error = null
                } else
                    isValid = isValid.and(validResult.first)
            }

        screen.getCheckBoxes()
            .forEach {
                if (validationMode) {
                    if (!it.isChecked) {
                        isValid = false
                        // An empty string marks the checkbox as being in error without showing any
                        // message text.
                        it.error = ""
                    } else
                        it.error = null
                } else {
                    isValid = isValid.and(it.isChecked)
                    if (it.isChecked)
                        it.error = null
                }
            }

        return isValid
    }

    /**
     * Runs before the list request starts, so the loading state appears right away.
     */
    private fun onLoadStart(subscription: Disposable) {

        screen.showLoading(true)
        screen.setButtonState(RegistrationFragment.ButtonState.loading)
    }

    private fun onLoadSuccess(items: List<*>) {
        Log.e("response", "-> $items")
        screen.showItems(items)

        userDetailsPersistence.getStoredUserDetails()
            ?.also { userDetails ->
                screen.showUserDetails(userDetails)
            }

        // The button is left disabled after loading; nothing in this file enables it.
        screen.setButtonState(RegistrationFragment.ButtonState.disabled)
        screen.showLoading(false)
    }

    /**
     * The error is not shown: the list is emptied and stored details are still prefilled, so the
     * form can be used.
     */
    private fun onLoadError(error: Throwable) {
        screen.showItems(emptyList<Any>())

        userDetailsPersistence.getStoredUserDetails()
            ?.also { userDetails ->
                screen.showUserDetails(userDetails)
            }

        screen.setButtonState(RegistrationFragment.ButtonState.disabled)
        screen.showLoading(false)
    }

    /**
     * Each step starts only after the one before it succeeds, and the first failure goes to
     * onSubmitError. The password must be non-null, because the !! throws on the calling thread
     * before the chain exists.
     */
    fun submitRegistration() {
        screen.setButtonState(RegistrationFragment.ButtonState.loading)

        val userDetails = screen.getUserDetails()
        subscription = userFacade.registerCustomer(userDetails)
            .andThen(
                userFacade.login(
                    userDetails.userName,
                    userDetails.password!!
                )
            )
            .flatMap {
                return@flatMap userFacade.fetchCustomer()
            }
            .flatMap {
                return@flatMap userFacade.alwaysTrue()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { onSubmitStart(it) }
            .subscribe({ onSubmitSuccess(it) }, { onSubmitError(it) })
    }

    private fun onSubmitStart(subscription: Subscription) {
        screen.setButtonState(RegistrationFragment.ButtonState.loading)
    }

    /**
     * The Boolean result is ignored; reaching this point is enough to navigate on.
     */
    private fun onSubmitSuccess(success: Boolean) {
        screen.setButtonState(RegistrationFragment.ButtonState.enabled)
        screen.navigateNext()
    }

    /**
     * Re-enables the button so the user can submit again after seeing the error.
     */
    private fun onSubmitError(error: Throwable) {
        screen.setButtonState(RegistrationFragment.ButtonState.enabled)
        screen.showError(error)
    }
}
