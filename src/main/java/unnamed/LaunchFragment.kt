package unnamed

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.ui.home.HomeActivity
import javax.inject.Inject

/** Opens Home once the stored login is registered; without a login, or when the register is refused, it says that no account is signed in. */
class LaunchFragment @Inject constructor() : BaseFragment<LauncherViewModel>() {
    override fun getLayoutId() = R.layout.launch_frag

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.registered.observe(viewLifecycleOwner) { registered ->
            if (!registered) return@observe view.findViewById<TextView>(R.id.tvMessage).setText(R.string.no_account)
            startActivity(Intent(requireContext(), HomeActivity::class.java))
            requireActivity().finish()
        }
    }

    fun startLaunch() {
        if (viewModel.isLoggedIn()) {
            viewModel.connect()
        } else {
            requireView().findViewById<TextView>(R.id.tvMessage).setText(R.string.no_account)
        }
    }
}
