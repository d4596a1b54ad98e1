/*
 * Inflates the subclass's view binding in onCreateView without attaching it to the container, and
 * returns its root as the fragment's view.
 */
package ralbenor.com.au.ralbenor.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding

/** A fragment whose view is the binding that bindingInflater makes. */
abstract class BaseBindingFragment<VB : ViewBinding> : BaseFragment() {

    abstract val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> VB

    lateinit var binding: VB

    /**
     * binding is lateinit and stays unset until onCreateView; this check lets callers avoid the
     * exception that reading it earlier throws.
     */
    fun isBindingInitialized() = ::binding.isInitialized

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = bindingInflater(inflater, container, false)
        return binding.root
    }
}
