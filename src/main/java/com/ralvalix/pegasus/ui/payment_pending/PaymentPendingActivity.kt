/*
 * Lists the bookings still to be paid, one id per line, and pays them all with one request. The
 * list arrives as a PaymentsResponse serialized by Gson in createIntent and parsed back in
 * onCreate.
 */
package com.ralvalix.pegasus.ui.payment_pending

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.google.gson.Gson
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.AppActivity2
import unnamed.PaymentsResponse
import unnamed.WalletViewModel
import unnamed.onClick

/** The outstanding bookings; Pay pays them all. */
class PaymentPendingActivity : AppActivity2<WalletViewModel>() {
    override fun getViewModelClass() = WalletViewModel::class.java
    override fun getLayoutResId() = R.layout.payment_pending_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null response or listBooking becomes an empty list.
        val books = Gson().fromJson(intent.getStringExtra("payments"), PaymentsResponse::class.java).response?.listBooking.orEmpty()
        findViewById<TextView>(R.id.tvPayments).text = books.joinToString("\n") { it.bookId.orEmpty() }
        findViewById<TextView>(R.id.btnPay).onClick {
            // Bookings without an id are left out of the payment. Each tap starts its own request
            // and observer.
            viewModel.payOutstanding(books.mapNotNull { it.bookId }).observe(this) {
                // Only returnCode 1 counts as paid. Any other code, or a null answer, shows the
                // unknown-error text.
                findViewById<TextView>(R.id.tvPayments).setText(if (it?.returnCode == 1) R.string.payment_done else R.string.error_unknown)
            }
        }
    }

    companion object {
        fun createIntent(context: Context, payments: PaymentsResponse?): Intent =
            Intent(context, PaymentPendingActivity::class.java).putExtra("payments", Gson().toJson(payments))
    }
}
