/*
 * Shows the signed-in customer's name, e-mail and customer number, taken from UserFacade, and
 * signs out through the same facade. onViewCreated wires the sign-out button and fills the fields
 * once. The host can call refresh again at any time, and it does nothing before the binding
 * exists.
 */
package ralbenor.com.au.ralbenor.ui.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ralbenor.com.au.ralbenor.R
import ralbenor.com.au.ralbenor.databinding.FragmentUserBinding
import ralbenor.com.au.ralbenor.facade.UserFacade
import ralbenor.com.au.ralbenor.ui.home.BaseBindingFragment
import ralbenor.com.au.ralbenor.ui.home.HomeActivity

/** The signed-in user's tab: the customer's details, and signing out. */
@AndroidEntryPoint(BaseBindingFragment::class)
class UserFragment : Hilt_UserFragment<FragmentUserBinding>() {

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> FragmentUserBinding =
        FragmentUserBinding::inflate

    @Inject lateinit var userFacade: UserFacade

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.signOut.setOnClickListener {
            // Logging out comes first, so refreshTabs, which runs next, sees the user as signed
            // out.
            userFacade.logout()
            (activity as? HomeActivity)?.refreshTabs()
        }
        refresh()
    }

    /** Shows the stored customer, the one the last sign-in fetched. */
    fun refresh() {
        // This guard lets the host call refresh before the view exists without touching an
        // uninitialised binding.
        if (!isBindingInitialized()) return
        val user = userFacade.getUserDetails()
        // Missing names are dropped before joining, so a first name alone shows with no trailing
        // space, and no stored user gives an empty string.
        binding.userName.text = listOfNotNull(user?.firstName, user?.lastName).joinToString(" ")
        binding.userEmail.text = user?.emailAddress
        // With no customer id the text is set to null, which clears it; otherwise the id is
        // formatted into the user_customer_number string.
        binding.userCustomerNumber.text = user?.customerId?.let { getString(R.string.user_customer_number, it.toString()) }
    }
}
