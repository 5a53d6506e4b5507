/*
 * Shows the fare lines of one receipt. It observes the presenter's receipt answer and renders its
 * response through PaymentDetailFragment.fareLines, then calls markPaymentPending with the
 * "bookId" extra, or an empty id when that extra is absent.
 */
package com.ralvalix.pegasus.ui.payment_completed.rate_detail_frag

import android.os.Bundle
import android.widget.TextView
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.AppActivity2
import unnamed.PaymentCompletedPresenter
import unnamed.PaymentDetailFragment

/** The fare lines of the receipt of "bookId". */
class RateDetailActivity : AppActivity2<PaymentCompletedPresenter>() {
    override fun getViewModelClass() = PaymentCompletedPresenter::class.java

    override fun getLayoutResId() = R.layout.rate_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null answer still reaches fareLines, as a null response.
        viewModel.getReceiptResponse().observe(this) { findViewById<TextView>(R.id.tvFares).text = PaymentDetailFragment.fareLines(it?.response) }
        viewModel.markPaymentPending(intent.getStringExtra("bookId").orEmpty())
    }
}
