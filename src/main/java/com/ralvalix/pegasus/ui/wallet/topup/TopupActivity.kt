/*
 * Tops up the wallet by the amount typed. The "walletName" and "type" extras from createIntent go
 * to WalletViewModel.topup, and the screen closes once the server answers with returnCode 1.
 */
package com.ralvalix.pegasus.ui.wallet.topup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.AppActivity2
import unnamed.WalletViewModel
import unnamed.onClick

/** Tops up the wallet by the amount typed. */
class TopupActivity : AppActivity2<WalletViewModel>() {
    override fun getViewModelClass() = WalletViewModel::class.java
    override fun getLayoutResId() = R.layout.topup_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.btnTopup).onClick {
            // Input that is not a number does nothing. For example, "12.5" sends 12.5, while "" or
            // "abc" returns without a request.
            val amount = findViewById<EditText>(R.id.edtAmount).text.toString().toDoubleOrNull() ?: return@onClick
            // The type falls back to 1 when the intent lacks it. Each tap adds a new request and
            // observer.
            viewModel.topup(amount, intent.getStringExtra("walletName"), intent.getIntExtra("type", 1)).observe(this) {
                // Any other answer keeps the screen open so the user can try again.
                if (it?.returnCode == 1) finish()
            }
        }
    }

    companion object {
        fun createIntent(context: Context, walletName: String?, type: Int): Intent =
            Intent(context, TopupActivity::class.java).putExtra("walletName", walletName).putExtra("type", type)
    }
}
