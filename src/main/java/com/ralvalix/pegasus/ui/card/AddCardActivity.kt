package com.ralvalix.pegasus.ui.card

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import com.google.gson.Gson
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.AppActivity2
import unnamed.AddCardRequest
import unnamed.AddCardViewModel
import unnamed.ViewUtils
import unnamed.setOnClick

/** A card form: the card is added through the server and returned as "cardAdded". */
class AddCardActivity : AppActivity2<AddCardViewModel>() {
    override fun getViewModelClass() = AddCardViewModel::class.java

    override fun getLayoutResId() = R.layout.add_card_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val request = Gson().fromJson(intent.getStringExtra("request"), AddCardRequest::class.java)
        fun text(id: Int) = findViewById<EditText>(id).text.toString()
        findViewById<android.view.View>(R.id.btnAddCard).setOnClick {
            viewModel.addCard(text(R.id.edtCardNumber), text(R.id.edtHolder), text(R.id.edtExpiry), text(R.id.edtCvv), request?.addCard?.gateway)
        }
        viewModel.added.observe(this) { card ->
            if (card == null) {
                ViewUtils.showToast(this, R.string.error_add_card, false)
            } else {
                setResult(Activity.RESULT_OK, Intent().putExtra("cardAdded", card))
                finish()
            }
        }
    }

    companion object {
        fun createIntent(context: Context, request: AddCardRequest): Intent =
            Intent(context, AddCardActivity::class.java).putExtra("request", Gson().toJson(request))
    }
}
