/*
 * Fills the pickup and destination of a location search and hands both back to the calling
 * activity. The fragment takes the starting SearchCase from the activity's intent, keeps it in the
 * view model and edits that same object as places are picked. A search sends the typed text to the
 * API, and the results replace the list. Picking a place fills whichever end is active and then
 * moves on to the destination.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qupworld.applecabs.R
import java.io.Serializable
import javax.inject.Inject

/** What a location search starts from: the ends known so far; switchSearch searches the destination first. */
data class SearchCase(
    var switchSearch: Boolean = false,
    var pickupAddress: DestinationModel? = null,
    var destinationAddress: DestinationModel? = null,
    var backFrom: String? = null,
    var previousStop: DestinationModel? = null,
) : Serializable

class Location2ViewModel @Inject constructor() : BaseViewModel() {
    var searchCase = SearchCase()
    val places = MutableLiveData<List<DestinationModel>>()

    /**
     * Each answer replaces the places list, which the fragment turns into a new adapter.
     */
    fun search(text: String) = ViewUtils.request(viewModelScope, { api().searchLocation(text) }, { places.value = it })
}

/** Searches places and fills the pickup or destination; Done returns "pickup" and "destination". */
class LocationFragment @Inject constructor() : BaseFragment<Location2ViewModel>() {
    /**
     * Says which end a picked place fills; the hint and the labels follow it through show().
     */
    private var forDestination = false

    override fun getLayoutId() = R.layout.location_frag

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (requireActivity().intent.getSerializableExtra("searchCase") as? SearchCase)?.let { viewModel.searchCase = it }
        val case = viewModel.searchCase
        // The destination comes first when switchSearch asks for it or a pickup is already known.
        forDestination = case.switchSearch || case.pickupAddress != null
        show()
        view.findViewById<View>(R.id.tvPickup).onClick { forDestination = false; show() }
        view.findViewById<View>(R.id.tvDestination).onClick { forDestination = true; show() }
        view.findViewById<View>(R.id.btnSearch).onClick { viewModel.search(view.findViewById<EditText>(R.id.etSearch).text.toString()) }
        val list = view.findViewById<RecyclerView>(R.id.rvPlaces)
        list.layoutManager = LinearLayoutManager(context)
        viewModel.places.observe(viewLifecycleOwner) { places ->
            list.adapter = PlaceAdapter(places) { place ->
                if (forDestination) case.destinationAddress = place else case.pickupAddress = place
                // After either end is filled, the next pick goes to the destination, so a first
                // pickup pick moves straight on.
                forDestination = true
                show()
            }
        }
        view.findViewById<View>(R.id.btnDone).onClick {
            // Either extra may be null when that end was never picked.
            requireActivity().setResult(Activity.RESULT_OK,
                Intent().putExtra("pickup", case.pickupAddress).putExtra("destination", case.destinationAddress))
            requireActivity().finish()
        }
    }

    private fun show() {
        val case = viewModel.searchCase
        requireView().findViewById<TextView>(R.id.tvPickup).text = getString(R.string.pickup_is, case.pickupAddress?.address ?: "-")
        requireView().findViewById<TextView>(R.id.tvDestination).text = getString(R.string.destination_is, case.destinationAddress?.address ?: "-")
        requireView().findViewById<EditText>(R.id.etSearch).hint = getString(if (forDestination) R.string.search_destination else R.string.search_pickup)
    }
}
