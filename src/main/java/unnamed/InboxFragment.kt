/*
 * Shows the presenter's inbox as a plain list and opens a tapped message in an alert. Each inbox
 * update rebuilds the adapter and the click listener around the new list.
 */
package unnamed

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.qupworld.applecabs.R

/** The inbox (unread messages marked •); a row shows the message and marks it read. */
class InboxFragment : BaseFragment<BookPresenter>() {
    override fun getLayoutId() = R.layout.menu_list_frag

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<ListView>(R.id.lvItems)
        viewModel.inbox.observe(viewLifecycleOwner) { items ->
            list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
                items.map { (if (it.read == true) "" else "• ") + it.title })
            // The tap indexes the list captured by this update, so it matches the rows shown.
            list.setOnItemClickListener { _, _, i, _ -> viewModel.openInbox(items[i].id!!) }
        }
        viewModel.inboxDetail.observe(viewLifecycleOwner) { detail ->
            detail ?: return@observe
            AlertDialog.Builder(requireContext()).setTitle(detail.title).setMessage(detail.body).setPositiveButton(android.R.string.ok, null).show()
            // Clearing the detail stops the dialog from showing again when the observer
            // reattaches, for example after rotation.
            viewModel.inboxDetail.value = null
        }
        viewModel.loadInbox()
    }
}
