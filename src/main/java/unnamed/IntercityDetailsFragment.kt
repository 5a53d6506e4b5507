/*
 * Lets the user type a departure and an arrival, asks the shared view model to search routes, and
 * lists what comes back. Tapping a route hands it to the view model's selectRoute.
 */
package unnamed

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qupworld.applecabs.R

/** Intercity step one: search routes by departure and arrival, and choose one. */
class IntercityDetailsFragment : BaseFragment<IntercityViewModel>() {
    override fun getLayoutId() = R.layout.intercity_details_frag

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setTitle(getString(R.string.intercity))
        viewModel.onAttach(requireContext())
        val list = view.findViewById<RecyclerView>(R.id.rvRoutes)
        list.layoutManager = LinearLayoutManager(context)
        view.findViewById<View>(R.id.btnSearch).onClick {
            viewModel.searchRoute(view.findViewById<EditText>(R.id.etDeparture).text.toString(),
                view.findViewById<EditText>(R.id.etArrival).text.toString())
        }
        // Each result replaces the whole adapter; a null or empty result shows the no-route
        // message over an empty list.
        viewModel.routeListLiveData.observe(viewLifecycleOwner) { routes ->
            list.adapter = RouteAdapter(routes.orEmpty()) { viewModel.selectRoute(it) }
            view.findViewById<View>(R.id.tvNoRoute).visibility = if (routes.isNullOrEmpty()) View.VISIBLE else View.GONE
        }
    }
}
