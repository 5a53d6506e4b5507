/*
 * Lists the bookings held by the activity-shared BookPresenter, one text row each, and opens
 * MyBookDetailActivity with the tapped row's bookId.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.ui.book.detail.MyBookDetailActivity

/** The user's bookings; a row opens its details. */
class BookFragment : BaseFragment<BookPresenter>() {
    override fun getLayoutId() = R.layout.menu_list_frag

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<ListView>(R.id.lvItems)
        // Bound to the view's lifecycle; each new list replaces the adapter, and a null address
        // prints as "null".
        viewModel.bookings.observe(viewLifecycleOwner) { books ->
            list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
                books.map { "${it.pickUpTime}  ${it.pickup?.address} → ${it.destination?.address}" })
            // Re-set on each emission so the index reads from the list that drew the rows.
            list.setOnItemClickListener { _, _, i, _ ->
                startActivity(Intent(requireContext(), MyBookDetailActivity::class.java).putExtra("bookId", books[i].bookId))
            }
        }
        viewModel.loadBookings()
    }
}
