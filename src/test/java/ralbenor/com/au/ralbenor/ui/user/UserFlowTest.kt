/*
 * Opens HomeActivity on the user tab while signed out before every test, then drives sign-in,
 * registration, the password reminder, sign-out and the registration form's rules. The group,
 * signInTab and form getters look the fragments up again on every access, so they follow fragment
 * swaps made during a test. The backend is shared by the class, so a name registered in one test
 * stays taken for the others.
 */
package ralbenor.com.au.ralbenor.ui.user

import androidx.fragment.app.Fragment
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.start.AppDriver
import ralbenor.com.au.ralbenor.ui.home.HomeActivity
import ralbenor.com.au.ralbenor.ui.tickets.TicketsFragmentV2
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class UserFlowTest {
    companion object {
        private val backend = Backend()

        @BeforeClass @JvmStatic fun start() = backend.start()

        @AfterClass @JvmStatic fun stop() = backend.stop()
    }

    private lateinit var home: HomeActivity

    /**
     * Each access repeats the lookup; caching these would keep a detached fragment after the login
     * group changes.
     */
    private val group get() = tab(LoginGroupFragment::class.java)
    private val signInTab get() = group.childFragmentManager.findFragmentById(R.id.login_group) as SignInFragment
    private val form get() = (group.childFragmentManager.findFragmentById(R.id.registration_group) as RegistrationFragment).binding

    /**
     * cls.cast passes a missing fragment through as null, and the !! then fails the test at once.
     */
    private fun <T : Fragment> tab(cls: Class<T>) = cls.cast(home.supportFragmentManager.findFragmentByTag(cls.name))!!

    @Before
    fun openSignedOutTab() {
        AppDriver.setupProviders()
        home = AppDriver.follow(AppDriver.launch()) as HomeActivity
        home.selectUserTab()
        assertTrue(AppDriver.waitUntil { group.isVisible })
    }

    private fun signIn(user: String, password: String) = with(signInTab.binding) {
        assertFalse("blank fields keep the button off", b.isEnabled)
        f.setText(user)
        assertFalse(b.isEnabled)
        h.setText(password)
        b.performClick()
    }

    /**
     * Every field and both boxes are set on each call, so each fill replaces the whole form and a
     * test can vary one value at a time.
     */
    private fun fill(email: String, confirmEmail: String, password: String, confirmPassword: String) = with(form) {
        registrationFirstNameInput.setText("Robin")
        registrationLastNameInput.setText("Lee")
        registrationEmailInput.setText(email)
        registrationConfirmEmailInput.setText(confirmEmail)
        registrationPasswordInput.setText(password)
        registrationConfirmPasswordInput.setText(confirmPassword)
        registrationTerms.isChecked = true
        registrationPrivacy.isChecked = true
    }

    /**
     * A prefix match lets messages carry extra text after the part being checked.
     */
    private fun shows(text: String) = AppDriver.waitUntil { AppDriver.texts(home.window.decorView).any { it.startsWith(text) } }

    @Test
    fun signingInOnTheTicketsTabShowsTheTickets() {
        home.selectTicketsTab()
        signIn("jane@example.com", "Secret123")
        assertTrue(AppDriver.waitUntil { tab(TicketsFragmentV2::class.java).isVisible && group.isHidden })
    }

    @Test
    fun aWrongPasswordMarksBothFieldsAndStaysSignedOut() {
        signIn("jane@example.com", "wrong")
        assertTrue(AppDriver.waitUntil { signInTab.binding.g.error == " " && signInTab.binding.i.error == " " })
        assertFalse(tab(UserFragment::class.java).userFacade.isLoggedIn())
        assertTrue(group.isVisible)
    }

    @Test
    fun registeringATakenNameFailsAndANewOneSignsIn() {
        signInTab.binding.k.performClick()
        fill("jane@example.com", "jane@example.com", "Passw0rd!", "Passw0rd!")
        form.registrationSubmit.performClick()
        assertTrue(shows("User name already taken"))
        // The submit button stays enabled after a server refusal, so the form can be corrected and
        // sent again.
        assertTrue(form.registrationSubmit.isEnabled)

        fill("robin@example.com", "robin@example.com", "Passw0rd!", "Passw0rd!")
        form.registrationSubmit.performClick()
        val user = tab(UserFragment::class.java)
        assertTrue(AppDriver.waitUntil { user.isVisible })
        // The name shown comes from the first and last names that fill() entered.
        assertEquals("Robin Lee", user.binding.userName.text.toString())
    }

    @Test
    fun theReminderGoesToTheAccountOrTheErrorShows() = with(group.binding) {
        signInTab.binding.l.performClick()
        resetEmail.setText("nobody@example.com")
        resetSend.performClick()
        assertTrue(shows("No account has the e-mail address nobody@example.com"))

        resetEmail.setText("SAM@example.com")
        resetSend.performClick()
        assertTrue(AppDriver.waitUntil { resetMessage.text.contains("SAM@example.com") })
        assertEquals(listOf("sam@example.com"), backend.reminders.outbox)
    }

    @Test
    fun signingOutShowsTheLoginGroupAgain() {
        signIn("sam@example.com", "Secret456")
        val user = tab(UserFragment::class.java)
        assertTrue(AppDriver.waitUntil { user.isVisible })
        assertEquals("sam@example.com", user.binding.userEmail.text.toString())
        user.binding.signOut.performClick()
        assertTrue(AppDriver.waitUntil { group.isVisible && user.isHidden })
        assertFalse(user.userFacade.isLoggedIn())
    }

    @Test
    fun theFormIsOnOnlyWhenEveryPatternConfirmationAndBoxHolds() = with(form) {
        signInTab.binding.k.performClick()
        fill("robin-at-example.com", "robin-at-example.com", "Passw0rd!", "Passw0rd!")
        assertFalse(registrationSubmit.isEnabled)
        registrationEmailInput.requestFocus()
        registrationPasswordInput.requestFocus()
        // Focus moves away from the email field before the error is checked, so this asserts that
        // the error is present once the user leaves the field.
        assertEquals(home.getString(R.string.registration_email_error), registrationEmail.error)

        fill("robin@example.com", "robin@example.com", "Passw0rd!", "Passw0rd?")
        assertFalse(registrationSubmit.isEnabled)
        registrationConfirmPasswordInput.requestFocus()
        registrationConfirmEmailInput.requestFocus()
        // Here focus leaves the confirmation field for an earlier field, and the password mismatch
        // is still reported.
        assertEquals(home.getString(R.string.registration_confirm_password_error), registrationConfirmPassword.error)

        fill("robin@example.com", "robin@example.com", "Passw0rd!", "Passw0rd!")
        assertTrue(registrationSubmit.isEnabled)
        registrationPrivacy.isChecked = false
        // Unchecking one box alone turns the button off again, even though every text field is
        // valid.
        assertFalse(registrationSubmit.isEnabled)
    }
}
