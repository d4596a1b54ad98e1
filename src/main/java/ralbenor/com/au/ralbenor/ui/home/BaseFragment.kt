package ralbenor.com.au.ralbenor.ui.home

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {

    val ralbenorActivity: BaseActivity<*>?
        get() = activity as? BaseActivity<*>

    /** True when the fragment handled the back press. */
    open fun onBackPressed(): Boolean? = null
}
