/*
 * Shows the receipt's fares as text, redrawn each time the shared presenter's receipt changes.
 */
package unnamed

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.qupworld.applecabs.R

/** The receipt's fare lines, one per line. */
class PaymentDetailFragment : BaseFragment<PaymentCompletedPresenter>() {
    override fun getLayoutId() = R.layout.rate_detail

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.getReceiptResponse().observe(viewLifecycleOwner) { response ->
            view.findViewById<TextView>(R.id.tvFares).text = fareLines(response?.response)
        }
    }

    companion object {
        /**
         * Each line is labelled with the fare's currency but formatted with the receipt's, with a
         * null value as 0.0. No receipt or no fares gives "".
         */
        fun fareLines(receipt: Receipt?): String = receipt?.fares.orEmpty()
            .joinToString("\n") { "${it.currencyISO}: ${CurrencyFormatter.format(receipt?.currencyISO, it.value ?: 0.0)}" }
    }
}
