/*
 * Lists payment methods in a ListView, and a tap makes one the default. Each payments update
 * replaces the adapter contents and highlights the first method flagged defaultCard, or -1 when
 * none is. loadPayments runs only after the observer is attached.
 */
package unnamed

import android.os.Bundle
import android.view.View
import android.widget.ListView
import com.qupworld.applecabs.R
import javax.inject.Inject

/** Payment methods (the stored cards, after the fleet's other methods when [withMethods]); a tap makes one the default. */
abstract class PaymentListFragment<VM : BookPresenter>(private val withMethods: Boolean) : BaseFragment<VM>() {
    override fun getLayoutId() = R.layout.menu_list_frag

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = PaymentMethodAdapter(requireContext(), true, true)
        val list = view.findViewById<ListView>(R.id.lvItems)
        list.adapter = adapter
        viewModel.payments.observe(viewLifecycleOwner) { items ->
            adapter.clear()
            adapter.addAll(items)
            adapter.selectItem(items.indexOfFirst { it.defaultCard == true })
        }
        list.setOnItemClickListener { _, _, i, _ ->
            adapter.selectItem(i)
            // The highlight moves at once, before the presenter applies the new default.
            viewModel.setDefaultPayment(adapter.getItem(i)!!)
        }
        viewModel.loadPayments(withMethods)
    }
}

class CardFragment @Inject constructor() : PaymentListFragment<BookPresenter>(false)

class BookingPaymentFragment : PaymentListFragment<BookPresenter>(true)
